/*
 * Reports a card's post as "post" content through the API; failures go to reportError, not the
 * caller.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.reportContent

internal suspend fun reportPostFromCard(model: AppViewModel, post: SocialPost) {
    runCatching { model.api.reportContent("post", post.id) }.onFailure { model.reportError(it) }
}
