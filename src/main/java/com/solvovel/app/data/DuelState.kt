/*
 * Holds one duel room's snapshot: the status, both players' picks keyed by Int, and an optional
 * opponent and question list.
 */
package com.solvovel.app.data

data class DuelState(
    val roomId: Int,
    val status: String,
    val total: Int,
    val leftBy: Int?,
    val hostId: Int,
    val opponent: SocialUser?,
    val mine: Map<Int, DuelPick>,
    val theirs: Map<Int, DuelPick>,
    val questions: List<Question>?,
    val friendship: String? = null,
)
