/*
 * Immutable room record; avatar URL and slug may be null, and the owner is referenced by id.
 */
package com.solvovel.app.data

data class SocialRoom(
    val id: Int,
    val name: String,
    val type: String,
    val ownerId: Int,
    val membersCount: Int,
    val avatarUrl: String?,
    val visibility: String,
    val slug: String?,
)
