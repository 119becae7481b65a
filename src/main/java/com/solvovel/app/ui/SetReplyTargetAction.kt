package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.ChatMessage

internal class SetReplyTargetAction(
    private val message: ChatMessage,
    private val replyTarget: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        replyTarget.value = message
    }
}
