/*
 * Sets one user's coin balance on the server through a POST call, then reloads the coin list into
 * the shared rows so the screen shows stored values.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminCoinsSet(
    private val vm: AppViewModel,
    private val userId: Int,
    private val balance: Int,
    private val rows: SnapshotStateList<JSONObject>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure from the call is reported, and the reload below always runs.
        runCatching {
            vm.api.call(
                "admin_coins_set",
                "POST",
                JSONObject().put("user_id", userId).put("balance", balance),
            )
        }.onFailure(vm::reportError)
        adminCoinsLoad(vm, rows)
    }
}
