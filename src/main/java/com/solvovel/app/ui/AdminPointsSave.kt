/*
 * Saves a user's point total through vm.api, then clears the edit state and refreshes; failures go
 * to vm.reportError.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.AdminUser
import com.solvovel.app.data.adminSetPoints

internal class AdminPointsSave(
    private val vm: AppViewModel,
    private val user: AdminUser,
    private val value: Int,
    private val refresh: () -> Unit,
    private val editing: MutableState<AdminUser?>,
) {
    suspend operator fun invoke() {
        try {
            vm.api.adminSetPoints(user.id, value)
            // Reached only when the call succeeds, so a failed save leaves editing set.
            editing.value = null
            refresh()
        } catch (e: Exception) {
            vm.reportError(e)
        }
    }
}
