/*
 * Toggles the like on a card's post through the API; failures reach the caller uncaught.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.toggleLike

internal suspend fun toggleLikeFromCard(model: AppViewModel, post: SocialPost) {
    model.api.toggleLike(post.id)
}
