/*
 * Maps a list index to the content type, possibly null, of the item at that position.
 */
package com.solvovel.app.ui

class AdminContentItemsContentType(
    private val contentType: (AdminContent) -> Any?,
    private val items: List<AdminContent>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
