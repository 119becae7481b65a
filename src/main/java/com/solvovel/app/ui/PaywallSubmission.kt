package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun runPaymentSubmission(vm: AppViewModel, plan: MutableState<String>, payer: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val dash = vm.api.submitPayment(plan.value, payer.value.trim())
        vm.updateDashboard(dash)
    } catch (e: Exception) {
        vm.reportError(e)
    }
    // Placed after the catch, so busy clears on success and on a caught failure.
    busy.value = false
}
