/*
 * Sends a listing update for one row, identified only by its id, then reloads the list for the
 * given action and key into the shared rows.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminLooseListUpdate(
    private val vm: AppViewModel,
    private val row: JSONObject,
    private val action: String,
    private val rows: SnapshotStateList<JSONObject>,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are reported, and the reload always follows.
        runCatching {
            vm.api.call(
                "admin_listing_set",
                "POST",
                JSONObject().put("id", row.optInt("id")),
            )
        }.onFailure(vm::reportError)
        adminLooseListLoad(vm, action, rows, key)
    }
}
