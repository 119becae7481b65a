package com.solvovel.app.data

/**
 * Bundles one batch of listings, a hasMore flag and city name–number pairs.
 */
data class ListingPage(
    val items: List<Listing>,
    val hasMore: Boolean,
    val cities: List<Pair<String, Int>>,
)
