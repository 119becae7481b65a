/*
 * Renders one chat message of a lazy list as a MessageRow, giving it a reply callback and a delete
 * callback built from the screen's shared state. Both callbacks are remembered, so recompositions
 * reuse the same action objects until their keys change.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<ChatMessage>,
    index: Int,
    vm: AppViewModel,
    me: Int,
    user: SocialUser,
    coroutineScope: CoroutineScope,
    replyTarget: MutableState<ChatMessage?>,
    messages: SnapshotStateList<ChatMessage>,
    isFriend: MutableState<Boolean>,
    otherOnline: MutableState<Boolean>,
) {
    // Index must be valid for items, or this throws.
    val message = items[index]
    // The reply action is keyed on the message alone; the delete action is also rebuilt when the
    // scope, view model or user changes.
    MessageRow(vm, message, me, user.displayName, remember(message) { SetReplyTargetAction(message, replyTarget) },
        remember(message, coroutineScope, vm, user) { DeleteMessageAction(messages, message, coroutineScope, vm, user, isFriend, otherOnline) })
}
