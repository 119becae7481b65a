/*
 * Loads admin calibration data from the API into two Compose states, the JSON and its day number,
 * and can start that load in a coroutine.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Fetches the calibration data and, on success, stores it together with its "day" value.
internal suspend fun loadAdminCalibration(
    model: AppViewModel,
    calibration: MutableState<JSONObject?>,
    day: MutableState<Int>,
) {
    // Any failure is swallowed, so both states keep their previous values.
    runCatching { model.api.call("admin_calibration") }.onSuccess { data ->
        setAdminCalibrationJson(calibration, data)
        // optInt yields 0 when "day" is missing or not a number.
        setAdminCalibrationDay(day, data.optInt("day"))
    }
}

internal fun adminCalibrationJson(value: MutableState<JSONObject?>): JSONObject? = value.value

internal fun adminCalibrationDay(value: MutableState<Int>): Int = value.value

internal fun setAdminCalibrationDay(value: MutableState<Int>, day: Int) {
    value.value = day
}

/**
 * Returns at once; the states change later, when the call completes.
 */
internal fun CoroutineScope.launchAdminCalibrationLoad(
    model: AppViewModel,
    calibration: MutableState<JSONObject?>,
    day: MutableState<Int>,
) { launch { loadAdminCalibration(model, calibration, day) } }

internal fun setAdminCalibrationJson(value: MutableState<JSONObject?>, data: JSONObject) {
    value.value = data
}
