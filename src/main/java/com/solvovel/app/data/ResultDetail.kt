/*
 * Pairs a score and total with the questions and an Int-to-Int answer map.
 */
package com.solvovel.app.data

data class ResultDetail(val score: Int, val total: Int, val questions: List<Question>, val answers: Map<Int, Int>)
