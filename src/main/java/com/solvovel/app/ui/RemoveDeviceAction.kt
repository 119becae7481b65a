/*
 * Builds a handler that removes a device from the list at once, then ends its session
 * asynchronously.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a lambda, so removal happens only when it is invoked.
 */
internal fun removeDevice(
    devices: SnapshotStateList<DeviceSession>,
    device: DeviceSession,
    scope: CoroutineScope,
    vm: AppViewModel,
    loading: MutableState<Boolean>
) = {     devices.remove(device)
    scope.launch { endDeviceSession(vm, device, devices, loading) } }
