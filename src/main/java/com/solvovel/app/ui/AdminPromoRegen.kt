package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.adminRegenPromo

private class AdminPromoRegen(
    private val vm: AppViewModel,
    private val newPromo: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try { newPromo.value = adminRegenPromo(vm.api) } catch (e: Exception) { vm.reportError(e) }
        // Runs after success or a caught exception, so busy is cleared either way.
        busy.value = false
    }
}
