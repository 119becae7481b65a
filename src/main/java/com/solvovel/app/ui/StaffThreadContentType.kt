/*
 * Wraps an item content-type function so it is called by index.
 */
package com.solvovel.app.ui

internal class StaffThreadContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
