package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.deleteMessage

internal suspend fun deleteMessageOnServer(
    model: AppViewModel,
    message: ChatMessage,
    user: SocialUser,
    messages: SnapshotStateList<ChatMessage>,
    isFriend: MutableState<Boolean>,
    otherOnline: MutableState<Boolean>
) {
    runCatching { model.api.deleteMessage(message.id) }
        .onFailure {
            // On failure the error is reported and the conversation is reloaded
            model.reportError(it)
            loadConversation(model, user, messages, isFriend, otherOnline)
        }
}
