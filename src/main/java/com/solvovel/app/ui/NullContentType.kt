package com.solvovel.app.ui

// Default content type for lazy list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
