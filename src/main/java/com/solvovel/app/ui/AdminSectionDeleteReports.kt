/*
 * Deletes the given reports on the server, then clears the selection, leaves selection mode and
 * reloads the section with the current query.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.AdminPanelData
import com.solvovel.app.data.adminDeleteReports

internal suspend fun adminSectionDeleteReports(
    vm: AppViewModel,
    ids: List<Int>,
    selected: SnapshotStateList<Int>,
    selecting: MutableState<Boolean>,
    sec: String,
    query: MutableState<String>,
    data: MutableState<AdminPanelData?>,
    loading: MutableState<Boolean>,
) {
    try {
        vm.api.adminDeleteReports(ids)
        // Cleared before the reload, so no deleted ids stay selected against the new list.
        selected.clear(); selecting.value = false
        adminSectionLoad(vm, sec, query, data, loading)
    } catch (e: Exception) {
        // If the delete itself throws, the selection and mode stay as they were.
        vm.reportError(e)
    }
}
