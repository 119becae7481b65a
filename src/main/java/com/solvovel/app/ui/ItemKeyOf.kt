/*
 * Looks up the item at an index and returns the key that the key function gives it.
 */
package com.solvovel.app.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyOf(
    val key: (Any) -> String,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
