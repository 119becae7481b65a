package com.solvovel.app.ui

import com.solvovel.app.data.RoomMessage

// Resolves the content type of a news item by its index.
internal class NewsItemContentType(
    private val contentType: (RoomMessage) -> Any?,
    private val items: List<RoomMessage>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; otherwise this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
