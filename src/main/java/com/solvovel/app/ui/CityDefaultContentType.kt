/*
 * Content-type function that returns null for every item it is given.
 */
package com.solvovel.app.ui

object CityDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
