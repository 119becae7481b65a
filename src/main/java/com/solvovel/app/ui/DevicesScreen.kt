/*
 * Shows the device sessions as a list with a delete button on each row. Two remembered state
 * holders drive it: a loading flag that starts true and a snapshot list of sessions. Both are
 * handed to loadDevicesInitially, loadDevices and removeDevice, which fill or change them. While
 * the flag is true, only a spinner is composed. Once it is false, LazyScreen shows a sub-header,
 * one row per session and, when the list is empty, a placeholder text.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.data.DeviceSession
import com.solvovel.app.data.displayDate
import com.solvovel.app.ui.theme.pddBlue

import kotlinx.coroutines.launch

/**
 * Device sessions are fetched from the server (my_devices); the spinner covers only the first load,
 * and later reloads leave the rows on screen.
 */
@Composable
fun DevicesScreen(vm: AppViewModel) {
    // Belongs to the composition, so work launched from a delete click is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val lang = vm.language
    // Starting at true means the first frame shows the spinner, not the empty-list text, before
    // any data arrives.
    val loading = remember { mutableStateOf(true) }
    val devices = remember { mutableStateListOf<DeviceSession>() }

    // A local suspend function, so LazyScreen can take it as a reference and call it with the same
    // list and flag.
    suspend fun load() = loadDevices(vm, devices, loading)

    // Keyed on Unit, so the initial load runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadDevicesInitially(vm, devices, loading)
    }

    // The early return skips the whole list while loading is true, so the sub-header and the rows
    // appear together.
    if (loading.value) {
        CenterLoading()
        return
    }

    // Pull-to-reload reuses load(), so it has the same clear-then-fill behaviour.
    LazyScreen(reload = ::load) {
        item {
            SettingsSubHeader(title = L(lang, "Құрылғылар", "Устройства", "Devices"), onBack = { vm.pop() })
        }
        // Keys are device ids, so a repeated id would make the lazy list reject its items, and the
        // !! throws if the key lookup yields null. The content-type lambda passed in returns null
        // for every device.
        items(devices.size, key = { DevicesItemsKey({ it.id }, devices)(it)!! }, contentType = DevicesItemsContentType({ null }, devices)) { index ->
            val item = devices[index]
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the exact value "ios" gets the phone icon; every other platform shows the
                // computer icon.
                Icon(if (item.platform == "ios") Icons.Filled.PhoneIphone else Icons.Filled.Computer, null, tint = pddBlue)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.deviceName, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        if (item.isCurrent) {
                            Text(
                                L(lang, "Ағымдағы", "Текущее", "Current"),
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(pddBlue)
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Text(item.ipMasked, color = mutedColor(), fontSize = 12.sp)
                    Text(displayDate(item.lastActiveAt), color = mutedColor(), fontSize = 11.sp)
                }
                // removeDevice builds an action from the list, this row's device, the scope and
                // the loading flag, and the trailing () runs that action on each click.
                IconButton(onClick = { removeDevice(devices, item, scope, vm, loading)() }) {
                    Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        }
        // Added after the sub-header item, so an empty result still shows the sub-header above the
        // placeholder.
        if (devices.isEmpty()) {
            item {
                EmptyText()
            }
        }
    }
}
