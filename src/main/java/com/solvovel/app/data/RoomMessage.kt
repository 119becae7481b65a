/*
 * Holds one room message: its text, image URLs, media, creation time and author.
 */
package com.solvovel.app.data

data class RoomMessage(val id: Int, val body: String, val imageUrls: List<String>, val media: List<MessageMedia>, val createdAt: String, val author: SocialUser)
