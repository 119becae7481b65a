/*
 * Turns a per-item content type function into a lookup by index; an out-of-range index throws.
 */
package com.solvovel.app.ui

class AdminSectionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
