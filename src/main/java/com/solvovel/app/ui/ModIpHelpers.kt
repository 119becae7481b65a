/*
 * Helpers for the moderation screens that read and write Compose `MutableState` values, load IP
 * moderation data from the `admin_mod_ip` API call, and open an IP lookup page in a browser or a
 * user page.
 */
package com.solvovel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.solvovel.app.data.PddApi
import org.json.JSONArray
import org.json.JSONObject

internal fun modIpObjectState(state: MutableState<JSONObject>): JSONObject = state.value

internal fun modIpFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setModIpFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun modIpText(state: MutableState<String>): String = state.value

// Loads the moderation data for the IP; a failed request leaves the state unchanged.
internal suspend fun modIpLoad(model: AppViewModel, ip: String, state: MutableState<JSONObject>) {
    // A failed call is caught by `runCatching` and does not crash.
    runCatching { model.api.call("admin_mod_ip", params = mapOf("ip" to ip)) }.onSuccess { state.value = it }
}

// The IP page's calls: its record, and a ban or an unban of this one address.
internal suspend fun PddApi.modIp(ip: String): JSONObject = call("admin_mod_ip", params = mapOf("ip" to ip))

internal suspend fun PddApi.banIp(ip: String, h: Int, r: String): JSONObject =
    call("admin_mod_act", "POST", JSONObject().put("act", "ipban").put("ips", JSONArray(listOf(ip))).put("hours", h).put("reason", r))

internal suspend fun PddApi.unbanIp(ip: String): JSONObject = call("admin_mod_act", "POST", JSONObject().put("act", "ipunban").put("ip", ip))

internal fun modIpOpenInfo(scope: ColumnScope, context: Context, ip: String) {
    // `Uri.encode` escapes characters such as ':' in IPv6 addresses so they stay inside the path.
    // `runCatching` silently ignores the failure when no activity can handle the VIEW intent.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ipinfo.io/${Uri.encode(ip)}"))) }
}

internal fun modIpOpenUser(open: (ModPage) -> Unit, user: JSONObject) {
    // `optInt` yields 0 when "id" is absent or not numeric, so such a record opens
    // `ModPage.User(0)`.
    open(ModPage.User(user.optInt("id")))
}

/**
 * Each of these setters writes `state.value`, which schedules recomposition of any composable
 * reading that state.
 */
internal fun setPunishDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setModHomeText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setModHomeObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun setModHomeList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

internal fun setModHomeQuery(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setModUserObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun setModUserText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setModUserNote(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setModIpObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun setModIpText(state: MutableState<String>, value: String) {
    state.value = value
}
