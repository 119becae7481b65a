/*
 * Optimistically toggles a comment's like by flipping its flag and count in the shared list at
 * once. It then asks the server and writes back the server's answer, or restores the earlier row
 * and reports the error if the call throws.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialComment
import com.solvovel.app.data.toggleCommentLike
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommentLikeAction(
    private val items: SnapshotStateList<SocialComment>,
    private val scope: CoroutineScope,
    private val node: CommentNode,
    private val vm: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        val itemIndex = items.indexOfFirst { it.id == node.comment.id }
        if (itemIndex < 0) return
        val item = items[itemIndex]
        val old = item
        val liked = !item.liked
        // The count moves by one against the old flag and is floored at zero, so a liked comment
        // showing 0 likes stays at 0.
        items[itemIndex] = item.copy(
            likesCount = (item.likesCount + if (item.liked) -1 else 1).coerceAtLeast(0),
            liked = liked,
        )
        scope.launch {
            try {
                val (newLiked, newLikesCount) = vm.api.toggleCommentLike(old.id)
                // The server's liked flag and count replace the guess, on the comment's row now
                // (the list may have changed meanwhile; a deleted comment is left alone).
                val at = items.indexOfFirst { it.id == old.id }
                if (at >= 0) items[at] = items[at].copy(likesCount = newLikesCount, liked = newLiked)
            } catch (e: Exception) {
                val at = items.indexOfFirst { it.id == old.id }
                // The row is found by id again because positions may have shifted, then rolled
                // back to its state from before the tap.
                if (at >= 0) items[at] = old
                vm.reportError(e)
            }
        }
    }
}
