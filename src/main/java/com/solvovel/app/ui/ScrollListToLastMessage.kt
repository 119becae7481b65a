/*
 * Suspend action that animates the list to its final message.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.ChatMessage

internal class ScrollListToLastMessage(
    private val listState: LazyListState,
    private val messages: SnapshotStateList<ChatMessage>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The guard avoids scrolling to index -1 when the list is empty.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
}
