/*
 * Deletes the post on the server, pops the screen only on success, and reports any failure.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.deletePost

internal suspend fun deletePostFromComments(vm: AppViewModel, post: SocialPost) {
    runCatching { vm.api.deletePost(post.id) }
        .onSuccess { vm.pop() }
        .onFailure { vm.reportError(it) }
}
