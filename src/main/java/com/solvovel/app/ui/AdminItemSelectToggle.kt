/*
 * Adds or removes an admin item's key in the shared selection list as its checkbox changes.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.AdminItem

internal class AdminItemSelectToggle(
    private val selected: SnapshotStateList<Int>,
    private val item: AdminItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // An item with a null key changes nothing; an unchecked item's key is dropped once.
        item.key?.let { if (checked) selected.add(it) else selected.remove(it) }
    }
}
