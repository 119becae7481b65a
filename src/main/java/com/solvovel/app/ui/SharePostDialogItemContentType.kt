/*
 * Maps a list index to the content type of the item there.
 */
package com.solvovel.app.ui

class SharePostDialogItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = contentType(items[i])
}
