package com.solvovel.app.ui

class HistoryItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    /**
     * Maps a position to the key of the item there; index must be a valid one.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
