/*
 * Turns an index into its item's content type, which may be null. An invalid index throws.
 */
package com.solvovel.app.ui

internal class DuelHomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
