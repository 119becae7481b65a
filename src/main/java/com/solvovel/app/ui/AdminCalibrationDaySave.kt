/*
 * Saves the chosen calibration day as a suspend step that takes a coroutine scope. It then reloads
 * calibration data into the shared day and data states, whatever the save's outcome.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminCalibrationDaySave(
    private val vm: AppViewModel,
    private val dayState: MutableState<Int>,
    private val dataState: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed save is reported; the data is reloaded either way.
        runCatching { vm.api.call("admin_calibration_set", "POST", JSONObject().put("day", dayState.value)) }.onFailure(vm::reportError)
        loadAdminCalibration(vm, dataState, dayState)
    }
}
