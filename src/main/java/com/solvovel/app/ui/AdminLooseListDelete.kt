/*
 * Deletes one listing row on the server by sending its id with a delete flag. It then reloads the
 * list for the action and key into the shared rows.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminLooseListDelete(
    private val vm: AppViewModel,
    private val row: JSONObject,
    private val action: String,
    private val rows: SnapshotStateList<JSONObject>,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed delete is reported, and the reload still runs and shows what the server now
        // holds.
        runCatching {
            vm.api.call(
                "admin_listing_set",
                "POST",
                JSONObject().put("id", row.optInt("id")).put("delete", true),
            )
        }.onFailure(vm::reportError)
        adminLooseListLoad(vm, action, rows, key)
    }
}
