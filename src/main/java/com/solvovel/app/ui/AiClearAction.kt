/*
 * Clears the AI chat history by first asking the server to clear it, then emptying the local
 * message list.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AiMessage
import com.solvovel.app.data.aiClear

import kotlinx.coroutines.CoroutineScope

internal class AiClearAction(
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<AiMessage>,
    private val vm: AppViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed server call is ignored; the local history is cleared anyway.
        runCatching { vm.api.aiClear() }
        // This runs whether or not the server call succeeded.
        messages.clear()
    }
}
