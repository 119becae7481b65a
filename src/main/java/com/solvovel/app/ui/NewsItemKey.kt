package com.solvovel.app.ui

import com.solvovel.app.data.RoomMessage

// Resolves the key of a news item by its index.
internal class NewsItemKey(
    private val key: (RoomMessage) -> Any,
    private val items: List<RoomMessage>,
) : (Int) -> Any {
    /**
     * Lazy lists need unique keys, so key must give each message a distinct value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
