/*
 * Deletes a test account by its integer id and, on success, refreshes rows and next from the
 * response.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun deleteAdminTestAccount(model: AppViewModel, account: JSONObject, rows: SnapshotStateList<JSONObject>, next: MutableState<String>, sel: MutableState<JSONObject?>) {
    runCatching { model.api.call("admin_test_delete", "POST", JSONObject().put("user_id", account.optInt("id"))) }.onSuccess { applyAdminTest(rows, next, it) }.onFailure(model::reportError)
    // The selection is cleared even when the call fails; that failure is reported.
    sel.value = null
}
