/*
 * A plain class, not a data class, pairing a SocialUser with a body, a last-at time string and an
 * unread count.
 */
package com.solvovel.app.data

class MessageRequest(val user: SocialUser, val body: String, val lastAt: String, val unread: Int)
