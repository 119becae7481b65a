/*
 * Builds an item key by passing the index and its item to key.
 */
package com.solvovel.app.ui

class ItemKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
