/*
 * Deletes a school listing through the view model's API, then reloads the list whatever the
 * outcome.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.Listing
import com.solvovel.app.data.deleteSchoolListing

internal class DeleteAndReload(
    private val vm: AppViewModel,
    private val listing: Listing,
    private val items: MutableState<List<Listing>>,
    private val unauthorized: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A failed delete is passed to reportError instead of being thrown, so the reload below
        // still runs.
        runCatching {
            vm.api.deleteSchoolListing(listing.id)
        }.exceptionOrNull()?.let { vm.reportError(it) }
        loadListings(vm, items, unauthorized)
    }
}
