/*
 * A content type function that returns null for every item it is given.
 */
package com.solvovel.app.ui

object AdminSectionItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
