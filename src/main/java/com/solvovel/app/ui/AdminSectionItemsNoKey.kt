package com.solvovel.app.ui

/**
 * Yields null for any item, as a key or content type.
 */
object AdminSectionItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
