/*
 * Bundles a conversation's messages with friend status, where a null otherOnline leaves the online
 * state unknown.
 */
package com.solvovel.app.data

data class ConversationPayload(val messages: List<ChatMessage>, val isFriend: Boolean, val otherOnline: Boolean?)
