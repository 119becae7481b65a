package com.solvovel.app.ui

class HistoryItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    /**
     * Maps a position to the content type of the item there; index must be a valid one.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
