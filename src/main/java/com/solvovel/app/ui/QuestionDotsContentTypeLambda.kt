/*
 * Returns null as the content type after indexing items, which throws for an out-of-range index.
 */
package com.solvovel.app.ui

class QuestionDotsContentTypeLambda(private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
