package com.solvovel.app.ui

class CategoriesItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    /**
     * Maps a position to the content type of the item there; p1 must be a valid index.
     */
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
