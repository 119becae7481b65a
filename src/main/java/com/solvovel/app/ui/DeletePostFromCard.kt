/*
 * Deletes a card's post through the API; any thrown failure goes to reportError instead of the
 * caller.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.deletePost

internal suspend fun deletePostFromCard(model: AppViewModel, post: SocialPost) {
    runCatching { model.api.deletePost(post.id) }.onFailure { model.reportError(it) }
}
