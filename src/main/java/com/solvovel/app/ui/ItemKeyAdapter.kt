package com.solvovel.app.ui

private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a position to its item's key; p1 must be within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
