/*
 * Removes a user's admin flag through vm.api, then calls refresh; failures go to vm.reportError.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser
import com.solvovel.app.data.adminSetAdmin

internal class AdminRevokeAction(
    private val vm: AppViewModel,
    private val user: AdminUser,
    private val refresh: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // Sends false whatever user.isAdmin holds, so this never grants admin.
            vm.api.adminSetAdmin(user.id, false)
            refresh()
        } catch (e: Exception) {
            vm.reportError(e)
        }
    }
}
