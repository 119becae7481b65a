/*
 * Maps a list index to the key of the item at that position.
 */
package com.solvovel.app.ui

class AdminContentItemsKey(
    private val key: (AdminContent) -> Any,
    private val items: List<AdminContent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
