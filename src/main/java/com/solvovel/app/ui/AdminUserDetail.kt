/*
 * Renders an administrative detail view of one user account from a JSON object held in local
 * state. The object is loaded when the screen opens and again whenever userId changes. Its "user"
 * fields, "devices" and "payments" are drawn from that object. The block, verified-tick,
 * support-role and points actions each pass an action name, a JSON payload and the same detail
 * state to adminUserDetailOp, so the screen redraws from whatever that state holds afterwards.
 * Until a "user" object is present, a loading indicator replaces the body.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.data.objects

import org.json.JSONObject

@Composable
internal fun AdminUserDetail(model: AppViewModel, userId: Int, onBack: () -> Unit) {
    val lang = model.language
    val scope = rememberCoroutineScope()
    // Null means not yet loaded. The screen also treats a loaded object without a "user" key as
    // loading. The same state object is handed to both the load and every action call.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    // Holds only digits because of the filter in onValueChange. Empty text, or text beyond Int
    // range such as "99999999999", makes toIntOrNull return null, so pressing Set then sends
    // nothing.
    val ppText = remember { mutableStateOf("") }
    // Keyed on userId, so ordinary recomposition does not repeat the load; only a different userId
    // cancels and restarts it.
    LaunchedEffect(userId) {
        adminUserDetailLoad(model, userId, detail)
    }
    // Routes the system back gesture to the same onBack callback that the arrow button uses.
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←") }
            // Until the user object arrives, the title reads just "@".
            val u = detail.value?.optJSONObject("user")
            Text("@" + (u?.optString("username") ?: ""), fontWeight = FontWeight.Bold)
        }
    }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        val u = detail.value?.optJSONObject("user")
        // Returning from the Scaffold content lambda skips the whole body, including the points
        // field and both lists.
        if (u == null) {
            Box(Modifier.padding(pad)) { CenterLoading() }
            return@Scaffold
        }
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StatRow("ID", u.optInt("id").toString())
            // optString yields "" for a missing key, so an absent IP shows as a dash.
            StatRow("IP", u.optString("ip").ifEmpty { "—" })
            StatRow(L(lang, "Тіркелген", "Регистрация", "Created"), u.optString("created_at"))
            StatRow(L(lang, "Соңғы белсенділік", "Был в сети", "Last seen"), u.optString("last_seen"))
            StatRow("PP", u.optInt("points").toString())
            StatRow(L(lang, "Монета", "Монеты", "Coins"), u.optInt("coins").toString())
            // Only the set flags are listed, joined with the default ", " separator; for example,
            // admin plus blocked gives "admin, BLOCKED", and a user with no flags gives an empty
            // value.
            StatRow(L(lang, "Рөлдер", "Роли", "Roles"),
                listOfNotNull(if (u.optBoolean("is_admin")) "admin" else null,
                    if (u.optBoolean("is_support")) "support" else null,
                    if (u.optBoolean("test")) "test" else null,
                    if (u.optBoolean("blocked")) "BLOCKED" else null).joinToString())
            Spacer(Modifier.height(10.dp))
            // The payload asks for the opposite of the blocked flag in the u read at this
            // composition. The button label below is derived from that same flag, so label and
            // request always agree.
            Button(onClick = {
                adminUserDetailOp(scope, model, userId, detail, "admin_user_block",
                    JSONObject().put("user_id", userId).put("blocked", !u.optBoolean("blocked")))
            }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (u.optBoolean("blocked")) L(lang, "Бұғатты алу", "Разблокировать", "Unblock")
                    else L(lang, "Бұғаттау", "Заблокировать", "Block")
                )
            }
            TextButton(onClick = {
                adminUserDetailOp(scope, model, userId, detail, "admin_set_verified",
                    JSONObject().put("user_id", userId).put("verified", !u.optBoolean("verified")))
            }) {
                Text(
                    if (u.optBoolean("verified")) L(lang, "Галочканы алу", "Снять галочку", "Remove tick")
                    else L(lang, "Галочка беру", "Дать галочку", "Give tick")
                )
            }
            // Unlike the other actions, this one identifies the account by "login" set to the
            // username rather than by user_id.
            TextButton(onClick = {
                adminUserDetailOp(scope, model, userId, detail, "support_staff_set",
                    JSONObject().put("login", u.optString("username")).put("on", !u.optBoolean("is_support")))
            }) {
                Text(
                    if (u.optBoolean("is_support")) L(lang, "Техподдержка рөлін алу", "Снять роль поддержки", "Remove support role")
                    else L(lang, "Техподдержка рөлін беру", "Дать роль поддержки", "Make support")
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = ppText.value,
                    onValueChange = { ppText.value = it.filter { c -> c.isDigit() } },
                    label = { Text(L(lang, "Жаңа PP", "Новые PP", "New PP")) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )
                // The points value is sent only when the text parses as an Int.
                TextButton(onClick = {
                    ppText.value.toIntOrNull()?.let { v ->
                        adminUserDetailOp(scope, model, userId, detail, "admin_set_pp",
                            JSONObject().put("user_id", userId).put("points", v))
                    }
                }) { Text(L(lang, "Қою", "Задать", "Set")) }
            }
            Spacer(Modifier.height(10.dp))
            Text(L(lang, "Құрылғылар", "Устройства", "Devices"), fontWeight = FontWeight.Bold)
            // objects() is called on an array that is null when detail or its "devices" key is
            // missing.
            for (d in detail.value?.optJSONArray("devices").objects()) {
                val line = d.optString("device_name") + " · " + d.optString("platform") +
                    " · IP " + d.optString("ip_masked") + " · " + d.optString("last_active_at") +
                    if (!d.isNull("revoked_at")) " · ✕" else ""
                Text(line, fontSize = 13.sp, modifier = Modifier.padding(vertical = 3.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text(L(lang, "Төлемдер", "Платежи", "Payments"), fontWeight = FontWeight.Bold)
            // Each payment is shown as one line, with the amount as text followed by the ₸ sign.
            for (p in detail.value?.optJSONArray("payments").objects()) {
                val line = p.optString("platform") + " · " + p.optString("plan") + " · " +
                    p.optString("amount") + " ₸ · " + p.optString("status") + " · " + p.optString("created_at")
                Text(line, fontSize = 13.sp, modifier = Modifier.padding(vertical = 3.dp))
            }
        }
    }
}
