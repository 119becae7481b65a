/*
 * Draws the chat message at the given index with AiBubble. The lazy item scope it receives is not
 * used.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solvovel.app.data.AiMessage

class AiChatItemContent(
    private val items: List<AiMessage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        AiBubble(message)
    }
}
