/*
 * One player's answer to a duel question: the chosen position and whether it was correct.
 */
package com.solvovel.app.data

data class DuelPick(val position: Int, val correct: Boolean)
