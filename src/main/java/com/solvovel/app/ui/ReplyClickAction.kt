/*
 * Callback that makes the tapped node's comment the reply target held in the shared state.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.SocialComment

internal class ReplyClickAction(
    private val node: CommentNode,
    private val replyTargetState: MutableState<SocialComment?>,
) : Function0<Unit> {
    override fun invoke() {
        replyTargetState.value = node.comment
    }
}
