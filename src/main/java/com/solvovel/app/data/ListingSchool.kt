package com.solvovel.app.data

/**
 * Pairs a numeric id with a display name; both are required, with no defaults.
 */
data class ListingSchool(
    val id: Int,
    val name: String,
)
