/*
 * Passes the item at an index to contentType and returns its result, which may be null.
 */
package com.solvovel.app.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeOf(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
