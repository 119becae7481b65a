/*
 * Deactivates admin access, puts the reply into the dashboard, then pops the screen; any exception
 * is reported.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.deactivateAdmin

internal suspend fun adminPanelDeactivate(vm: AppViewModel) {
    try {
        vm.updateDashboard(vm.api.deactivateAdmin())
        vm.pop()
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
