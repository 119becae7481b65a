package com.solvovel.app.ui

class ItemContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    // No content type is used; the item is only looked up.
    override operator fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index.
        items[index]
        return null
    }
}
