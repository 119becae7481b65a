package com.solvovel.app.ui

class CategoriesItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    /**
     * Maps a position to the key of the item there; p1 must be a valid index.
     */
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
