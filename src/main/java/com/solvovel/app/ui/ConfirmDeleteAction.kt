/*
 * Wraps a coroutine launch as a no-argument callback, so a click can start deleteListingAndReload
 * with the captured view model, listing and state holders.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.Listing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmDeleteAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val listing: Listing,
    private val items: MutableState<List<Listing>>,
    private val unauthorized: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the callback never waits for the deletion to finish.
        scope.launch { deleteListingAndReload(vm, listing, items, unauthorized) }
    }
}
