/*
 * Refreshes a Compose-observed device list from the API and clears the loading flag afterwards,
 * whether or not the fetch succeeded.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.DeviceSession
import com.solvovel.app.data.myDevices

internal suspend fun loadDevicesInitially(
    model: AppViewModel,
    list: SnapshotStateList<DeviceSession>,
    state: MutableState<Boolean>
) = loadDevices(model, list, state)

internal suspend fun loadDevices(model: AppViewModel, list: SnapshotStateList<DeviceSession>, state: MutableState<Boolean>) {
    try {
        list.clear()
        list.addAll(model.api.myDevices())
    } catch (e: Exception) {
        list.clear()
    } finally {
        state.value = false
    }
}
