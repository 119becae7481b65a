package com.solvovel.app.ui

private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a position to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
