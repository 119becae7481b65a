/*
 * Builds each list key by passing an index and its item to key.
 */
package com.solvovel.app.ui

internal class ImageStripKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(index: Int): Any = key(index, items[index]) }
