/*
 * Clears progress through the API, stores the returned dashboard, and reports any exception.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.clearProgress

suspend fun clearProgressAndUpdateDashboard(vm: AppViewModel) {
    try {
        val dash = vm.api.clearProgress()
        vm.updateDashboard(dash)
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
