/*
 * modUserAct launches one coroutine on the caller's scope that runs modAct, puts its result string
 * into msgBox and then awaits modUserLoad, so the refreshed user JSON always follows the action.
 * Both helpers share the same ips list and user state with the screen.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// User-moderation helpers: loading a user's details and IP list, running a moderation
// action and then reloading, and drawing one labelled row.
internal suspend fun modUserLoad(model: AppViewModel, userId: Int, ips: SnapshotStateList<String>, user: MutableState<JSONObject?>) {
    // A failed call is caught by runCatching, which leaves user and ips unchanged.
    runCatching { model.api.call("admin_mod_user", params = mapOf("user_id" to userId.toString())) }.onSuccess { r ->
        user.value = r
        // Preselect the first known IP when nothing is selected yet
        if (ips.isEmpty()) objects(r.optJSONArray("ips")).firstOrNull()?.let { ips.add(it.optString("ip")) }
    }
}

internal fun modUserAct(scope: CoroutineScope, model: AppViewModel, userId: Int, msgBox: MutableState<String?>, ips: SnapshotStateList<String>, user: MutableState<JSONObject?>, fn: String, extra: JSONObject = JSONObject()) {
    // put adds user_id to the extra object itself and returns that same object, so an extra passed
    // in by the caller is modified.
    scope.launch { msgBox.value = modAct(model, fn, extra.put("user_id", userId)); modUserLoad(model, userId, ips, user) }
}

@Composable
internal fun KV(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the label all leftover width, which pushes the value to the row's end.
        Text(k, Modifier.weight(1f), color = mutedColor())
        Text(v, fontWeight = FontWeight.SemiBold)
    }
}
