/*
 * Bans one IP for h hours with reason r, optionally blocking its accounts, then shows the reply
 * and reloads the IP's detail into d.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The single IP is sent in ips as a one-element JSON array.
 */
@Composable fun ModIpBan(vm: AppViewModel, ip: String, h: Int, r: String, ba: Boolean, msg: MutableState<String>, d: MutableState<JSONObject>) { val scope = rememberCoroutineScope(); ProfActionBtn("Submit") { scope.launch { val body = JSONObject().put("ips", JSONArray(listOf(ip))).put("hours", h).put("reason", r).put("block_accounts", ba); val res = modAct(vm, "ipban", body); msg.value = res; loadModIp(vm, ip, d) } } }
