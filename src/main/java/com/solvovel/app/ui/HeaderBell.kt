package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global object that holds the current ViewModel in snapshot state.
 */
object HeaderBell {
    /** The current ViewModel. */
    var vm: AppViewModel? by mutableStateOf(null)
}

/** The bell of the tab headers: the unseen notifications count; a tap opens the notifications. */
@Composable
fun HeaderBell() {
    val vm = HeaderBell.vm ?: return
    IconButton({ vm.push(Route.Notifications) }) {
        BadgedBox(badge = { if (vm.notificationBadge > 0) Badge { Text(if (vm.notificationBadge > 99) "99+" else "${vm.notificationBadge}") } }) {
            Icon(Icons.Filled.Notifications, null)
        }
    }
}
