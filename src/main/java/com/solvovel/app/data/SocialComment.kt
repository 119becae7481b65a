/*
 * Holds one comment, its author, its optional parent id and its like state.
 */
package com.solvovel.app.data

data class SocialComment(val id: Int, val body: String, val createdAt: String, val author: SocialUser, val parentId: Int?, val likesCount: Int, val liked: Boolean)
