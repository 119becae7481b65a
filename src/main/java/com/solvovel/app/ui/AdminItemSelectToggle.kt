package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.AdminItem

private class AdminItemSelectToggle(
    private val selected: SnapshotStateList<Int>,
    private val item: AdminItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checking appends item.key; unchecking removes only its first occurrence.
        if (checked) selected += item.key else selected -= item.key
    }
}
