package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.DeviceSession

/**
 * Delegates to loadDevices with the same arguments and adds no behavior.
 */
internal suspend fun loadDevicesInitially(
    model: AppViewModel,
    list: SnapshotStateList<DeviceSession>,
    state: MutableState<Boolean>
) = loadDevices(model, list, state)
