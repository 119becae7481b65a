/*
 * Marks a support thread open on the server, then reloads its messages and info through
 * staffThreadLoad.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun openSupportThread(
  model: AppViewModel,
  id: Int,
  msgs: SnapshotStateList<SMsg>,
  info: MutableState<String>,
) {
  // A failed status call is swallowed, so the reload still runs.
  runCatching {
    val body = JSONObject().put("thread_id", id).put("status", "open")
    model.api.call("support_status", "POST", body)
  }
  staffThreadLoad(model, id, msgs, info)
}
