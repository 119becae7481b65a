/*
 * Adds the login typed into newStaff as active support staff, then clears that input and reloads
 * the staff list.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun addStaffAndReload(model: AppViewModel, newStaff: MutableState<String>, staff: SnapshotStateList<JSONObject>) {
    // Failures are passed to reportError, but the input is still cleared and the list reloaded.
    runCatching { model.api.call("support_staff_set", "POST", JSONObject().put("login", newStaff.value).put("on", true)) }.onFailure(model::reportError)
    newStaff.value = ""
    loadStaff(model, staff)
}
