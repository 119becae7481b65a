/*
 * Callback that hands its captured listing and the confirmDelete holder to setConfirmDelete.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.Listing

internal class SetConfirmDeleteAction(
    private val listing: Listing,
    private val confirmDelete: MutableState<Listing?>
) : () -> Unit {
    override fun invoke() {
        setConfirmDelete(confirmDelete, listing)
    }
}
