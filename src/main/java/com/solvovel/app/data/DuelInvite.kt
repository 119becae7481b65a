/*
 * A pending duel invitation holding the room to accept, its host and an optional expiry.
 */
package com.solvovel.app.data

data class DuelInvite(
    val roomId: Int,
    val createdAt: String,
    val host: SocialUser,
    val expiresIn: Int? = null,
)
