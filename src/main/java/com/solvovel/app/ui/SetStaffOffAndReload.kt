/*
 * Turns off a support staff member's access through the API, then reloads the staff list whatever
 * the result.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun setStaffOffAndReload(model: AppViewModel, user: JSONObject, staff: SnapshotStateList<JSONObject>) {
    // Any failure here is dropped without being reported.
    runCatching { model.api.call("support_staff_set", "POST", JSONObject().put("login", user.optString("username")).put("on", false)) }
    loadStaff(model, staff)
}
