/*
 * Sends one user's id and a full-access flag to admin_test_update, hands the reply to
 * applyAdminTest with rows and nextState, then re-selects that user.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

internal suspend fun adminTestUpdate(
    vm: AppViewModel,
    user: JSONObject,
    fullAccess: Boolean,
    rows: SnapshotStateList<JSONObject>,
    nextState: MutableState<String>,
    selectedState: MutableState<JSONObject?>,
) {
    // Any thrown failure is swallowed, leaving rows and selection unchanged.
    runCatching {
        vm.api.call(
            "admin_test_update",
            "POST",
            JSONObject().put("user_id", user.optInt("id")).put("full_access", fullAccess),
        )
    }.onSuccess { data ->
        applyAdminTest(rows, nextState, data)
        // Refresh the selected user from the updated list.
        val updated = rows.firstOrNull { it.optInt("id") == user.optInt("id") }
        // Becomes null when the user is missing from the refreshed rows.
        selectedState.value = updated
    }
}
