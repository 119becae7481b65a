/*
 * Sends a staff reply to a support thread and refreshes the shown messages.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun sendStaffThreadReply(model: AppViewModel, id: Int, text: String, list: SnapshotStateList<SMsg>) {
    // On success the list is rebuilt from the response; failures are ignored.
    runCatching { model.api.call("support_reply", "POST", JSONObject().put("thread_id", id).put("text", text)) }
        .onSuccess { list.clear(); list.addAll(it.msgs()) }
}
