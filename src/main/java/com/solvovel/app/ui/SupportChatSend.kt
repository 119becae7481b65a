/*
 * Sends a user support message, then refreshes the message list and thread status from the
 * server's reply.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun sendSupportMessage(model: AppViewModel, text: String, list: SnapshotStateList<SMsg>, status: MutableState<String>, sending: MutableState<Boolean>) {
    runCatching { model.api.call("support_send", "POST", JSONObject().put("text", text)) }
        .onSuccess { list.clear(); list.addAll(it.msgs()); status.value = it.optJSONObject("thread")?.optString("status") ?: status.value }
        .onFailure { model.reportError(it) }
    // Runs after both outcomes, since runCatching catches the call's exceptions.
    sending.value = false
}
