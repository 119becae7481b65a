package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.sendMessage
import kotlinx.coroutines.CoroutineScope

internal class SharePostAction(private val selected: SnapshotStateList<Int>, private val onDismiss: () -> Unit, private val vm: AppViewModel, private val text: String, private val link: String) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Copies the selection first so that changes made while sending do not affect the loop.
        // Each send is caught so one failure does not stop the others, and is reported. With text
        // "hi", the message is "hi\n" followed by the link.
        selected.toList().forEach { id -> runCatching { vm.api.sendMessage(id, if (text.isBlank()) link else "$text\n$link") }.onFailure(vm::reportError) }
        // Called once after every send has been tried, even if some failed.
        onDismiss()
    }
}
