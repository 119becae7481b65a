/*
 * One answer at a position, with nullable ru, kz and en texts and a correctness flag.
 */
package com.solvovel.app.data

data class Answer(
    val position: Int,
    val ru: String?,
    val kz: String?,
    val en: String?,
    val isCorrect: Boolean,
)
