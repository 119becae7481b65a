/*
 * Asks the API to toggle one listing and passes any error to the view model. It then always
 * reloads the listings into the shared items and unauthorized states.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

import com.solvovel.app.data.Listing
import com.solvovel.app.data.toggleSchoolListing

internal class ToggleListingAction(
    private val vm: AppViewModel,
    private val listing: Listing,
    private val items: MutableState<List<Listing>>,
    private val unauthorized: MutableState<Boolean>,
) {
    suspend fun toggleListing(): Unit {
        // Any exception from the call becomes a failed result instead of propagating.
        val result = kotlin.runCatching { vm.api.toggleSchoolListing(listing.id) }
        val error = result.exceptionOrNull()
        if (error != null) {
            vm.reportError(error)
        }
        // Runs after both success and failure.
        loadMyListings(vm, items, unauthorized)
    }
}
