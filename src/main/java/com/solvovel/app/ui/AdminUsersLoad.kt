/*
 * Requests admin_users with the current search text and replaces the rows with the returned users
 * array.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.solvovel.app.data.objects

import org.json.JSONObject

internal suspend fun adminUsersLoad(
    vm: AppViewModel,
    q: MutableState<String>,
    rows: SnapshotStateList<JSONObject>,
) {
    // When the call throws, the previous rows stay as they were.
    runCatching {
        vm.api.call("admin_users", query = mapOf("query" to q.value))
    }.onSuccess { data ->
        rows.clear()
        rows.addAll(data.optJSONArray("users").objects())
    }
}
