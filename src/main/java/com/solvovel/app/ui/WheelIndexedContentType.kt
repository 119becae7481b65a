/*
 * Returns null as the content type for every index, whether or not the item is null.
 */
package com.solvovel.app.ui

internal class WheelIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
