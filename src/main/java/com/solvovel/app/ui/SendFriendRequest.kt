/*
 * Sends a friend request for this user and passes any failure to the view model's error reporting.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.friendRequest

internal class SendFriendRequest(
    private val vm: AppViewModel,
    private val user: SocialUser,
    private val dismissedPromptState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { vm.api.friendRequest(user.id) }.onFailure { vm.reportError(it) }
        // The prompt is dismissed whether or not the request succeeded.
        dismissedPromptState.value = true
    }
}
