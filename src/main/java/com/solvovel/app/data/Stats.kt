/*
 * Immutable stats record; coins defaults to 0 when the constructor omits it.
 */
package com.solvovel.app.data

data class Stats(
    val attempts: Int,
    val avgScore: Double,
    val passRate: Int,
    val bestScore: Int,
    val points: Int,
    val level: Int,
    val rank: Int,
    val lastPpDelta: Int,
    val coins: Int = 0,
)
