/*
 * Sends an admin broadcast built from the entered title and body text.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun broadcastNotice(model: AppViewModel, title: MutableState<String>, text: MutableState<String>) {
    runCatching {
        model.api.call("admin_broadcast", "POST", JSONObject().put("title", title.value).put("body", text.value))
    }.onSuccess {
        model.showNotice("✓")
        title.value = ""
        text.value = ""
    }.onFailure(model::reportError)
}
