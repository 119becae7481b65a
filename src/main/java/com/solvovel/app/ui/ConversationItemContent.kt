package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<ChatMessage>,
    p2: Int,
    vm: AppViewModel,
    me: Int,
    user: SocialUser,
    coroutineScope: CoroutineScope,
    replyTarget: MutableState<ChatMessage?>,
    messages: SnapshotStateList<ChatMessage>,
    isFriend: MutableState<Boolean>,
    otherOnline: MutableState<Boolean>,
) {
    val message = items[p2]
    MessageRow(vm, message, me, user.displayName, remember(message) {
        {
            replyTarget.value = message
        }
    }, remember(message, coroutineScope, vm, user) {
        {
            // Remove the message, then refresh the peer's friendship and online state.
            messages.remove(message)
            // The row is removed locally first, so it disappears at once. A failed delete is
            // swallowed and the row is not put back.
            coroutineScope.launch {
                runCatching { vm.deleteMessage(message.id) }
                // This runs even when the delete failed. If isFriend throws, otherOnline keeps its
                // old value.
                runCatching {
                    isFriend.value = vm.isFriend(user.id)
                    otherOnline.value = vm.isOnline(user.id)
                }
            }
        }
    })
}
