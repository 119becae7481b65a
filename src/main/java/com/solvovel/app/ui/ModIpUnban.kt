/*
 * Unbans one IP, shows the reply and reloads that IP's detail into d.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The reload waits for modAct to finish, so d shows the state after the unban.
 */
@Composable fun ModIpUnban(vm: AppViewModel, ip: String, msg: MutableState<String>, d: MutableState<JSONObject>) { val scope = rememberCoroutineScope(); ProfActionBtn("UNBAN Now") { scope.launch { val body = JSONObject().put("ip", ip); val r = modAct(vm, "ipunban", body); msg.value = r; loadModIp(vm, ip, d) } } }
