/*
 * Sends a friend request for the user through vm.api and, on success, marks it as requested in the
 * given state.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.friendRequest

internal suspend fun sendFriendRequest(
    vm: AppViewModel,
    userId: Int,
    requested: MutableState<Boolean>
) {
    try {
        vm.api.friendRequest(userId)
        // This runs only if the request did not throw, so a failed request leaves the flag
        // unchanged.
        requested.value = true
    } catch (e: Exception) { vm.reportError(e) }
}
