package com.solvovel.app.ui

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Position-to-type bridge; p1 must index into items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
