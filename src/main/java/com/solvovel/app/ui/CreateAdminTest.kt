/*
 * Creates an admin test from a prepared request body. On success, applyAdminTest merges the
 * response into rows and next, and the login and password inputs are reset.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.objects
import org.json.JSONObject

internal suspend fun createAdminTest(
    model: AppViewModel,
    body: JSONObject,
    rows: SnapshotStateList<JSONObject>,
    next: MutableState<String>,
    login: MutableState<String>,
    pass: MutableState<String>,
    sel: MutableState<JSONObject?>,
) {
    runCatching { model.api.call("admin_test_create", "POST", body) }
        .onSuccess { data ->
            applyAdminTest(rows, next, data)
            login.value = ""
            pass.value = ""
            // Selects the first account in the response's accounts array.
            sel.value = data.optJSONArray("accounts").objects().firstOrNull()
        }
        .onFailure(model::reportError)
}
