/*
 * Click handler for a history row whose behaviour depends on the shared selecting flag, which is
 * read at click time, not at construction.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.solvovel.app.data.HistoryEntry

// In selection mode toggles the entry's selection, otherwise opens its review.
class HistoryEntryClick(private val ids: SnapshotStateList<Int>, private val entry: HistoryEntry, private val vm: AppViewModel, private val selecting: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // Checking before adding keeps ids free of duplicates, so a second tap deselects the
            // entry.
            if (ids.contains(entry.id)) {
                ids.remove(entry.id)
            } else {
                ids.add(entry.id)
            }
        } else {
            vm.push(Route.HistoryReview(entry.id))
        }
    }
}
