/*
 * Turns an index into the key of its item. An invalid index throws.
 */
package com.solvovel.app.ui

internal class DuelHomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
