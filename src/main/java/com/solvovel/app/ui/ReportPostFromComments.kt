/*
 * Reports the post as content of kind "post" and passes any failure to the error reporter.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.reportContent

internal suspend fun reportPostFromComments(vm: AppViewModel, post: SocialPost) {
    runCatching { vm.api.reportContent("post", post.id) }
        .onFailure { vm.reportError(it) }
}
