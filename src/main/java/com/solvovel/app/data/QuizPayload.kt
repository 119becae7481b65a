/*
 * Bundles a question list with an index and picked answers keyed by Int.
 */
package com.solvovel.app.data

data class QuizPayload(val questions: List<Question>, val index: Int, val answers: Map<Int, Picked>)
