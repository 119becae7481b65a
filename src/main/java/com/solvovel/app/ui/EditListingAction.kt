/*
 * Action that pushes the editor route for one listing onto the view model.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.Listing

internal class EditListingAction(
    private val vm: AppViewModel,
    private val listing: Listing,
) : () -> Unit {
    override fun invoke() {
        vm.push(Route.ListingEditor(listing))
    }
}
