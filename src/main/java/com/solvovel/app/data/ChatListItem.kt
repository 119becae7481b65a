/*
 * Holds one chat-list row whose room and user are nullable, so either may be absent.
 */
package com.solvovel.app.data

data class ChatListItem(val kind: String, val id: Int, val title: String, val avatarUrl: String?, val lastAt: String, val unreadCount: Int, val room: SocialRoom?, val user: SocialUser?)
