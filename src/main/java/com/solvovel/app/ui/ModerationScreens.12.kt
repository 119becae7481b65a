/*
 * Helpers for the moderation screens that read and write Compose `MutableState` values, load IP
 * moderation data from the `admin_mod_ip` API call, and open an IP lookup page in a browser or a
 * user page. Click handlers return at once: they launch `modIpLookupBlock` or `modIpFilterBlock`
 * in the caller's coroutine scope, and those blocks update the shared text and object states.
 */
package com.solvovel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun modIpObjectState(state: MutableState<JSONObject>): JSONObject = state.value

private fun modIpFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setModIpFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun modIpText(state: MutableState<String>): String = state.value

// Loads the moderation data for the IP; a failed request leaves the state unchanged.
private suspend fun modIpLoad(model: AppViewModel, ip: String, state: MutableState<JSONObject>) {
    // The `as JSONObject` cast sits inside `runCatching`, so a response that is not a JSON object
    // is dropped like a failed call and does not crash.
    runCatching { model.api.call("admin_mod_ip", params = mapOf("ip" to ip)) as JSONObject }.onSuccess { state.value = it }
}

private fun modIpLookupClick(
    scope: CoroutineScope,
    model: AppViewModel,
    ip: String,
    objectState: MutableState<JSONObject>,
    textState: MutableState<String>
) {
    // `launch` returns immediately, so the click handler never blocks; the lookup runs in `scope`
    // and is cancelled if that scope is cancelled.
    scope.launch { modIpLookupBlock(model, ip, objectState, textState) }
}

private fun modIpOpenInfo(scope: ColumnScope, context: Context, ip: String) {
    // `Uri.encode` escapes characters such as ':' in IPv6 addresses so they stay inside the path.
    // `runCatching` silently ignores the failure when no activity can handle the VIEW intent.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ipinfo.io/${Uri.encode(ip)}"))) }
}

private fun modIpOpenUser(function: (ModPage) -> Unit, data: JSONObject) {
    // `optInt` yields 0 when "id" is absent or not numeric, so such a record opens
    // `ModPage.User(0)`.
    function(ModPage.User(data.optInt("id")))
}

private fun modIpFilterClick(
    scope: CoroutineScope,
    model: AppViewModel,
    ip: String,
    textState: MutableState<String>,
    objectState: MutableState<JSONObject>,
    days: Int,
    kind: String,
    clear: Boolean
) {
    // The block takes `days`, `kind` and `clear` before the two states, which is a different order
    // from this function's parameters.
    scope.launch { modIpFilterBlock(model, ip, days, kind, clear, textState, objectState) }
}

/**
 * Each of these setters writes `state.value`, which schedules recomposition of any composable
 * reading that state.
 */
private fun setPunishDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setModHomeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setModHomeObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setModHomeList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun setModHomeQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setModUserObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setModUserText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setModUserNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setModIpObject(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setModIpText(state: MutableState<String>, value: String) {
    state.value = value
}
