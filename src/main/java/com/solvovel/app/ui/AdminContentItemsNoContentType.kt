/*
 * A single shared function object that returns null for every argument.
 */
package com.solvovel.app.ui

// Default content type for list items: none.
object AdminContentItemsNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
