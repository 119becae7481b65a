/*
 * Adapts an (index, item) key function into a lookup by index alone over items.
 */
package com.solvovel.app.ui

internal class WheelIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
