/*
 * Immutable user record with a derived display name and badge flag, both recomputed on every
 * access.
 */
package com.solvovel.app.data

data class SocialUser(
    val id: Int,
    val username: String,
    val nickname: String?,
    val avatarUrl: String?,
    val points: Int?,
    val level: Int?,
    val verified: Boolean,
    val online: Boolean,
) {
    /**
     * A blank nickname such as "  " falls back to username.
     */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: username

    /** Значок верификации показываем только verified или при points >= 5000. */
    val showsBadge: Boolean get() = verified || ((points ?: 0) >= 5000)
}
