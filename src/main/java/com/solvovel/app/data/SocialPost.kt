/*
 * Immutable post: body, images, author, counts, liked and saved flags, and a nullable top comment.
 */
package com.solvovel.app.data

data class SocialPost(
    val id: Int,
    val body: String,
    val imageUrls: List<String>,
    val createdAt: String,
    val author: SocialUser,
    val likesCount: Int,
    val commentsCount: Int,
    val liked: Boolean,
    val saved: Boolean,
    val topComment: SocialComment?,
)
