/*
 * Toggles a user's admin flag through vm.api, then calls refresh; any exception goes to
 * vm.reportError instead of propagating.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser
import com.solvovel.app.data.adminSetAdmin

internal class AdminGrantAction(
    private val vm: AppViewModel,
    private val user: AdminUser,
    private val refresh: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // Sends the inverse of the captured user.isAdmin, so true becomes false and false
            // becomes true.
            vm.api.adminSetAdmin(user.id, !user.isAdmin)
            refresh()
        } catch (e: Exception) {
            vm.reportError(e)
        }
    }
}
