/*
 * Maps a list index to the lazy-list key of its item.
 */
package com.solvovel.app.ui

class SharePostDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
