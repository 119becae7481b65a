/*
 * Content-type function that maps any item to null, whatever its value.
 */
package com.solvovel.app.ui

internal object StaffThreadNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
