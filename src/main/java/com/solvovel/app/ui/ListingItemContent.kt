/*
 * Renders the item at one lazy list index as a listing card. The card's click handler is
 * remembered per view model and listing.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solvovel.app.data.Listing

class ListingItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Listing, or this cast throws.
        val listing = items[index] as Listing
        val onClick = remember(vm, listing) { listingCardClick(vm, listing) }
        ListingCard(vm, listing, onClick)
    }
}
