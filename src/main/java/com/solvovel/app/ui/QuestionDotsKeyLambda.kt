/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package com.solvovel.app.ui

class QuestionDotsKeyLambda(private val key: (Int, Int) -> Any, private val items: List<Int>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
