package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.blockUser
import com.solvovel.app.data.unblockUser

// Blocks or unblocks the user and flips the local state only on success.
internal suspend fun toggleBlockUser(
    vm: AppViewModel,
    userId: Int,
    blocked: MutableState<Boolean>,
) {
    try {
        // The current state picks the call: a blocked user is unblocked, any other user is
        // blocked.
        if (blocked.value) vm.api.unblockUser(userId) else vm.api.blockUser(userId)
        blocked.value = !blocked.value
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
