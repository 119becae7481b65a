/*
 * Click handler that deletes one history entry by passing its id, with the shared lists, scope,
 * view model and loading flag, to deleteHistoryEntries.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.solvovel.app.data.HistoryEntry

import kotlinx.coroutines.CoroutineScope

class HistoryDeleteClick(private val entry: HistoryEntry, private val results: SnapshotStateList<HistoryEntry>, private val ids: SnapshotStateList<Int>, private val scope: CoroutineScope, private val vm: AppViewModel, private val loading: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        // Wrapping the id in a list reuses the list-based deletion routine for a single entry.
        deleteHistoryEntries(results, ids, scope, vm, loading, listOf(entry.id))
    }
}
