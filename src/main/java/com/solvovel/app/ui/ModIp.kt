/*
 * Moderator screen for one IP address, plus the error text helper it uses.
 * ModIp fetches a JSON record for the IP. It shows the ban state and the accounts seen on that
 * address. Ban and unban calls go through model.api, and each one reloads the record. A row tap
 * hands a ModPage.User to the caller's nav callback. Results and errors surface through a message
 * that the user dismisses.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.ApiException
import com.solvovel.app.data.objects
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.launch
import org.json.JSONObject

// ─── IP page ───

@Composable
internal fun ModIp(model: AppViewModel, ip: String, nav: (ModPage) -> Unit) {
    val lang = model.language
    // Set on every composition, so a ban or unban reply arriving after a language switch picks its
    // message in the current language, not the captured lang.
    currentModLang = lang
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed by ip, so opening another address drops the old record and shows the loading state
    // again.
    var info by remember(ip) { mutableStateOf<JSONObject?>(null) }
    var punish by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        // Any failure stores an empty object rather than null. The page then renders with "—" as
        // provider, no ban and zero accounts instead of loading forever.
        info = try { model.api.modIp(ip) } catch (t: Throwable) { JSONObject() }
    }
    LaunchedEffect(ip) { load() }
    // While info is null the function returns early, so the dialog and message are not composed.
    // Reloads after ban or unban replace info without nulling it, so the page stays visible.
    val d = info ?: return CenterLoading()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(ip, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text(L(lang, "Провайдер: ", "Провайдер: ", "Provider: ") + d.str("host").ifEmpty { "—" }, color = mutedColor())
        Spacer(Modifier.height(8.dp))
        val ban = d.optJSONObject("ban")
        if (ban != null) {
            // An empty until reads as forever, and a reason is appended only when non-empty. For
            // example, no until and reason "spam" gives "IP banned · forever · spam" in English.
            Text(L(lang, "IP бұғатталған", "IP заблокирован", "IP banned") + " · " + (ban.str("until").takeIf { it.isNotEmpty() }?.let { modShort(it) } ?: L(lang, "мәңгі", "навсегда", "forever")) + (ban.str("reason").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""), color = pddRed)
            Button(onClick = {
                scope.launch { try { model.api.unbanIp(ip); msg = L(currentModLang, "IP бұғаты алынды", "Блок IP снят", "IP ban lifted"); load() } catch (t: Throwable) { msg = modErrMsg(t) } }
            }, modifier = Modifier.fillMaxWidth()) { Text(L(lang, "IP бұғатын алу", "Снять блок IP", "Lift IP ban")) }
        } else {
            Button(onClick = { punish = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = pddRed)) { Text(L(lang, "IP бұғаттау…", "Заблокировать IP…", "Ban IP…")) }
        }
        TextButton(onClick = { modIpOpenInfo(this, ctx, ip) }) { Text(L(lang, "IP туралы толығырақ (ipinfo.io)", "Подробнее об IP (ipinfo.io)", "More about this IP (ipinfo.io)")) }
        val users = d.optJSONArray("users").objects()
        ModSection(L(lang, "Осы IP-ден кірген аккаунттар", "Аккаунты с этого IP", "Accounts on this IP") + " (${users.size})") {
            // optInt yields 0 when id is absent, so such a row navigates to user 0.
            users.forEach { u -> ModUserRow(u, modShort(u.str("last_seen"))) { nav(ModPage.User(u.optInt("id"))) } }
        }
    }
    // The dialog gets 168 hours, which is seven days. The confirm callback ignores its third value
    // and passes hours and reason to banIp.
    if (punish) ModPunishDialog(L(lang, "IP бұғаттау", "Заблокировать IP", "Ban IP"), 168, true, onDismiss = { punish = false }) { h, reason, _ ->
        scope.launch { try { model.api.banIp(ip, h, reason); msg = L(currentModLang, "IP бұғатталды", "IP заблокирован", "IP banned"); load() } catch (t: Throwable) { msg = modErrMsg(t) } }
    }
    // Dismissing clears msg, which removes the message.
    ModMessage(msg) { msg = null }
}

/**
 * ApiException shows its own message. Any other failure, or a null message, gives one fixed text that
 * does not follow the screen language.
 */
internal fun modErrMsg(t: Throwable): String = (t as? ApiException)?.message ?: "Серверге қосылу қатесі"
