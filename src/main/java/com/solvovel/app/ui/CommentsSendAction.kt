/*
 * Wraps sending the comment draft as a no-argument callback. Invoking it hands the draft text,
 * reply target, view model, post and comment list to the send extension on the given scope.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialComment
import com.solvovel.app.data.SocialPost
import kotlinx.coroutines.CoroutineScope

internal class CommentsSendAction(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val replyTargetState: MutableState<SocialComment?>,
    private val vm: AppViewModel,
    private val post: SocialPost,
    private val items: SnapshotStateList<SocialComment>,
) : Function0<Unit> {
    override fun invoke() {
        scope.send(textState, replyTargetState, vm, post, items)
    }
}
