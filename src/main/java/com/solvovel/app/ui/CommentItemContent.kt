/*
 * Renders one comment row in a lazy list, picking the node at the given index and wiring reply,
 * like and delete callbacks into CommentRow. The instance holds the full node list and the state
 * shared by all rows. Delete runs on the shared coroutine scope and changes itemsState only after
 * vm.deleteComment finishes without throwing.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommentItemContent(
    val items: List<CommentNode>,
    val vm: AppViewModel,
    val coroutineScope: CoroutineScope,
    val replyTarget: MutableState<SocialComment?>,
    val itemsState: SnapshotStateList<SocialComment>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        // Each callback is remembered per node, so recomposition reuses it until the row shows a
        // different node.
        CommentRow(
            vm = vm,
            comment = node.comment,
            isReply = node.isReply(),
            onReply = remember(node) { ReplyClickAction(node, replyTarget) },
            onLike = remember(node) { CommentLikeAction(itemsState, coroutineScope, node, vm) },
            onDelete = remember(node, this.coroutineScope, this.vm) {
                {
                    coroutineScope.launch {
                        // Any exception from deleteComment is caught and counted as failure, which
                        // leaves the list unchanged.
                        val ok = runCatching { vm.deleteComment(node.comment.id) }.isSuccess
                        // Removes by id, not index, so shifted positions never drop the wrong
                        // row.
                        if (ok) itemsState.removeAll { it.id == node.comment.id }
                    }
                    // An explicit Unit makes the lambda return Unit instead of the Job from
                    // launch.
                    Unit
                }
            }
        )
    }
}
