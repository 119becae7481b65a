/*
 * Carries plate digits, letters and region, with taken/mine flags, balance and optional spinsLeft.
 */
package com.solvovel.app.data

data class PlateSpin(
    val digits: String, val letters: String, val region: String,
    val taken: Boolean, val mine: Boolean, val balance: Int, val spinsLeft: Int? = null,
)
