/*
 * Hands a ToggleSaveAction for one post to quietRetry, as a suspend function that ignores its
 * CoroutineScope argument.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import kotlinx.coroutines.CoroutineScope

internal class ToggleSaveRetry(private val vm: AppViewModel, private val post: SocialPost) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = quietRetry(ToggleSaveAction(vm, post))
}
