package com.solvovel.app.ui

import com.solvovel.app.data.ChatMessage

// Resolves the content type of a conversation item by its index.
internal class ConversationItemContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; otherwise this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
