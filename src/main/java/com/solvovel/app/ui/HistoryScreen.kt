/*
 * The list of past test results (HistoryEntryItem rows). A row opens its review; the top bar
 * switches to selection mode, where the rows toggle and the delete button removes the chosen ones.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.HistoryEntry
import com.solvovel.app.data.deleteQuizResults
import com.solvovel.app.data.quizHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the quiz history once, then shows a spinner, an empty state or the rows. selecting and ids
 * are shared with every HistoryEntryItem and with the top-bar buttons. The delete button sends the
 * current selection through deleteHistoryEntries.
 */
@Composable
fun HistoryScreen(vm: AppViewModel) {
    val lang = vm.language
    val results = remember { mutableStateListOf<HistoryEntry>() }
    // The ids of the entries ticked in selection mode.
    val ids = remember { mutableStateListOf<Int>() }
    val selecting = remember { mutableStateOf(false) }
    // Starts true so the spinner shows until the first fetch ends. deleteHistoryEntries sets it
    // again during a delete.
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // A success replaces the list; a failure reports the error and leaves the list empty, so
        // the empty state shows.
        runCatching { vm.api.quizHistory() }.onSuccess { results.clear(); results.addAll(it) }.onFailure(vm::reportError)
        loading.value = false
    }
    Scaffold(
        topBar = {
            ScreenTopBar(L(lang, "Тест тарихы", "История тестов", "Test history"), { vm.pop() }) {
                if (selecting.value) {
                    // ids.toList() fixes the set sent to the server before the request starts.
                    // Selection mode ends at once, while the request is still running. The button
                    // is enabled only while something is ticked.
                    IconButton(onClick = { deleteHistoryEntries(results, ids, scope, vm, loading, ids.toList()); selecting.value = false }, enabled = ids.isNotEmpty()) {
                        Icon(Icons.Filled.Delete, L(lang, "Өшіру", "Удалить", "Delete"))
                    }
                }
                // Both entering and leaving selection mode clear the ticks. The button is hidden
                // while there are no results.
                if (results.isNotEmpty()) IconButton(onClick = { selecting.value = !selecting.value; ids.clear() }) {
                    Icon(if (selecting.value) Icons.Filled.Close else Icons.Filled.Checklist, L(lang, "Таңдау", "Выбрать", "Select"))
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val key = HistoryItemsKey({ (it as HistoryEntry).id }, results)
        when {
            // Checked first, so a running delete replaces the list with the spinner until it ends.
            loading.value -> CenterLoading()
            results.isEmpty() -> EmptyState(Icons.Filled.History, L(lang, "Әзірге тест тапсырылмаған", "Тестов пока нет", "No tests yet"))
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Rows are keyed by entry id through HistoryItemsKey, so a row keeps its state
                // when the rows above it are deleted.
                items(results.size, key = { key(it)!! }, contentType = HistoryItemsContentType(HistoryItemsDefaultKey(), results)) {
                    HistoryEntryItem(results, it, vm, ids, selecting, lang, scope, results, loading)
                }
            }
        }
    }
}

/** Deletes [toDelete] on the server, then drops them from the list and the selection. */
fun deleteHistoryEntries(
    results: SnapshotStateList<HistoryEntry>, ids: SnapshotStateList<Int>, scope: CoroutineScope,
    vm: AppViewModel, loading: MutableState<Boolean>, toDelete: List<Int>,
) {
    // Runs in the caller's scope and sets loading for the duration. On success, entries whose id
    // is in toDelete are dropped, and so are those ids from the selection. For example, results 1,
    // 3 and 7 with toDelete [3, 7] leave only 1. On failure nothing is removed.
    scope.launch {
        loading.value = true
        runCatching { vm.api.deleteQuizResults(toDelete) }
            .onSuccess { results.removeAll { it.id in toDelete }; ids.removeAll(toDelete) }
            .onFailure(vm::reportError)
        loading.value = false
    }
}
