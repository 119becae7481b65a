/*
 * Turns the listing update into a plain click callback. Each call starts a new coroutine in the
 * given scope, which runs the update and then the reload.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AdminLooseListLaunch(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val row: JSONObject,
    private val action: String,
    private val rows: SnapshotStateList<JSONObject>,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The launched coroutine's own scope is the one passed to the update.
            AdminLooseListUpdate(vm, row, action, rows, key).invoke(this)
        }
    }
}
