/*
 * Routes a section key to one of the staff composables, keeping list-to-detail selections in local
 * state so that a detail screen replaces its list until its close callback clears the selection.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Shows the staff screen for the given section key and returns false if the key is not a staff section.
// The open support thread and the open user are reset whenever the key changes.
@Composable
fun staffSection(vm: AppViewModel, key: String): Boolean {
    // While null, the inbox of open threads is shown; picking one stores its id, and the thread's
    // back action sets it to null.
    var selId by remember(key) { mutableStateOf<Int?>(null) }
    // Works the same way for the user list and user detail.
    var userId by remember(key) { mutableStateOf<Int?>(null) }
    // An unmatched key returns false before anything is composed.
    when (key) {
        "support" -> selId?.let { StaffThread(vm, it) { selId = null } } ?: Inbox(vm, "open") { selId = it }
        "moderation" -> AdminModeration(vm)
        "useradmin" -> userId?.let { AdminUserDetail(vm, it) { userId = null } } ?: AdminUsers(vm) { userId = it }
        "supportstaff" -> AdminMore(vm)
        "testaccounts" -> AdminTests(vm)
        "coins" -> AdminCoins(vm)
        "calibration" -> AdminCalibration(vm)
        "listings" -> AdminLooseList(vm, "admin_listings", "listings")
        "schools" -> AdminLooseList(vm, "admin_schools", "schools")
        else -> return false
    }
    // Reached only when a key matched and its screen was composed.
    return true
}
