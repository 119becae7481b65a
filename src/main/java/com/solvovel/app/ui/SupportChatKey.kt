/*
 * Turns an item key function into one taking an index into items.
 */
package com.solvovel.app.ui

internal class SupportChatKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
