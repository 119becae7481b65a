/*
 * Turns a per-item key function into a lookup by index; an out-of-range index throws.
 */
package com.solvovel.app.ui

class AdminSectionItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
