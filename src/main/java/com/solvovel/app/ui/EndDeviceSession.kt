package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.DeviceSession
import com.solvovel.app.data.endSession

// On failure the error is reported and the list is reloaded to restore the removed device.
internal suspend fun endDeviceSession(vm: AppViewModel, device: DeviceSession, devices: SnapshotStateList<DeviceSession>, loading: MutableState<Boolean>) {
    try {
        vm.api.endSession(device.id)
        // Logout runs only after endSession returns, and only when the ended session is this
        // device's own.
        if (device.isCurrent) vm.logout()
    } catch (e: Exception) {
        vm.reportError(e)
        loadDevices(vm, devices, loading)
    }
}
