/*
 * Holds the editable fields of one listing as immutable strings, plus the list of strings kept in
 * keepImages.
 */
package com.solvovel.app.data

/**
 * A no-argument draft has id 0, kind "school", blank text fields and an empty keepImages list.
 */
data class ListingDraft(
    val id: Int = 0,
    val kind: String = "school",
    val title: String = "",
    val body: String = "",
    val city: String = "",
    val address: String = "",
    val price: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val instagram: String = "",
    val keepImages: List<String> = emptyList(),
)
