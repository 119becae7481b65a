/*
 * Holds one question with optional text and explanation per language, optional media links and its
 * answers.
 */
package com.solvovel.app.data

data class Question(
    val id: Int,
    val ru: String?, val kz: String?, val en: String?,
    val explanationRu: String?, val explanationKz: String?, val explanationEn: String?,
    val mediaQuestionUrl: String?, val mediaExplanationUrl: String?,
    val answers: List<Answer>,
)
