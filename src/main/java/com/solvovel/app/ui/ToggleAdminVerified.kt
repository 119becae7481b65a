/*
 * Sends the negated verified flag to the admin API; refresh runs only on success, otherwise the
 * error is reported.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser
import com.solvovel.app.data.adminSetVerified

suspend fun toggleAdminVerified(
    vm: AppViewModel,
    user: AdminUser,
    refresh: () -> Unit,
) {
    try {
        vm.api.adminSetVerified(user.id, !user.verified)
        refresh()
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
