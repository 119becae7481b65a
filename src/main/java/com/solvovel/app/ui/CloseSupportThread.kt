/*
 * Asks the server to mark a support thread closed, ignores any failure, then always calls onBack.
 */
package com.solvovel.app.ui

import org.json.JSONObject

internal suspend fun closeSupportThread(model: AppViewModel, id: Int, onBack: () -> Unit) {
  runCatching {
    val body = JSONObject().put("thread_id", id).put("status", "closed")
    model.api.call("support_status", "POST", body)
  }
  onBack()
}
