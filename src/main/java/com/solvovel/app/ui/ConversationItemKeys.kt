package com.solvovel.app.ui

/** Maps a LazyList item index to the key produced by [key] for that item. */
class ConversationItemKeys(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
