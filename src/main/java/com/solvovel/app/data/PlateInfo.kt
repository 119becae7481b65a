package com.solvovel.app.data

/**
 * Splits one plate into digits, letters and region, all kept as strings.
 */
data class PlateInfo(
    val id: Int,
    val digits: String,
    val letters: String,
    val region: String,
)
