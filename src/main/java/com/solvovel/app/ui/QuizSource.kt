/*
 * A sealed set of quiz sources, so a when over it can be exhaustive without an else branch.
 */
package com.solvovel.app.ui

sealed interface QuizSource {
    data class Category(val slug: String, val count: Int) : QuizSource

    data object Mistakes : QuizSource

    data class Test(val real: Boolean = false, val restart: Boolean = false) : QuizSource

    data class Review(val id: Int) : QuizSource
}
