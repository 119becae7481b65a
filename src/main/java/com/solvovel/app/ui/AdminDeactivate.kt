package com.solvovel.app.ui

import com.solvovel.app.data.deactivateAdmin

private class AdminDeactivate(private val vm: AppViewModel) {
    suspend operator fun invoke() {
        try {
            val d = deactivateAdmin(vm.api)
            // On failure the dashboard stays unchanged and the screen is not popped.
            vm.updateDashboard(d)
            vm.pop()
        } catch (e: Exception) { vm.reportError(e) }
    }
}
