package com.solvovel.app.ui

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Position-to-type bridge; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
