/*
 * Wraps PostCardRetryAction for one post in quietRetry, as a suspend function whose CoroutineScope
 * argument goes unused.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import kotlinx.coroutines.CoroutineScope

internal class PostCardRetry(private val vm: AppViewModel, private val post: SocialPost) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = quietRetry(PostCardRetryAction(vm, post))
}
