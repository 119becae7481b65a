/*
 * Deletes one chat message: it takes the message out of the shared snapshot list right away, then
 * launches deleteMessageOnServer in the given scope with the same list and the friend and online
 * states.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageAction(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val user: SocialUser,
    private val isFriendState: MutableState<Boolean>,
    private val otherOnlineState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Local removal runs first and synchronously, so the list updates before any network work
        // begins.
        messages.remove(message)
        scope.launch { deleteMessageOnServer(vm, message, user, messages, isFriendState, otherOnlineState) }
    }
}
