/*
 * Sends an ipunban moderation action for the IP in b, shows the reply, then refreshes the
 * moderation home overview.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The work runs in the composition's scope, so leaving the screen cancels a request that is still
 * pending.
 */
@Composable fun ModHomeUnbanIp(vm: AppViewModel, b: JSONObject, msg: MutableState<String>, overview: MutableState<JSONObject?>) { val scope = rememberCoroutineScope(); ProfActionBtn("Submit") { scope.launch { val body = JSONObject().put("ip", b.optString("ip")); val r = modAct(vm, "ipunban", body); msg.value = r; loadModHome(vm, overview) } } }
