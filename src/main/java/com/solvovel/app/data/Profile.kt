/*
 * Immutable user profile record that can be narrowed to a SocialUser.
 */
package com.solvovel.app.data

data class Profile(
    val id: Int,
    val username: String,
    val nickname: String,
    val avatarUrl: String?,
    val bio: String,
    val friendsCount: Int,
    val likesCount: Int,
    val attempts: Int,
    val points: Int,
    val lastPpDelta: Int,
    val level: Int,
    val rank: Int,
    val verified: Boolean,
    val online: Boolean,
    val isFriend: Boolean?,
    val premiumPlan: String? = null,
    val ratingHidden: Boolean = false
) {
    /**
     * Arguments go by position, so their order must match SocialUser's parameters; bio, counts,
     * rank and plan fields are dropped.
     */
    fun toSocialUser() = SocialUser(
        id, username, nickname, avatarUrl, points, level, verified, online
    )
}
