/*
 * Holds one parsed notification, built by toNotification, where id stays a string and actor is
 * required.
 */
package com.solvovel.app.data

data class SocialNotification(
    val id: String,
    val type: String,
    val postId: Int?,
    val createdAt: String,
    val actor: SocialUser,
    val text: String? = null,
    val title: String? = null,
)
