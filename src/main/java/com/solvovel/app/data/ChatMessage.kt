/*
 * Holds one message's sender, receiver, body and attachments, plus three nullable fields that
 * describe an optional parent message.
 */
package com.solvovel.app.data

data class ChatMessage(val id: Int, val senderId: Int, val receiverId: Int, val body: String, val imageUrls: List<String>, val media: List<MessageMedia>, val createdAt: String, val parentId: Int?, val parentBody: String?, val parentSenderId: Int?)
