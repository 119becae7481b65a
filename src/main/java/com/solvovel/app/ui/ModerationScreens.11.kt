/*
 * Moderator screen for one IP address, plus the row, section, dialog and time helpers it uses.
 * ModIp fetches a JSON record for the IP. It shows the ban state and the accounts seen on that
 * address. Ban and unban calls go through model.api, and each one reloads the record. A row tap
 * hands a ModPage.User to the caller's nav callback. Results and errors surface through a message
 * that the user dismisses.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import kotlinx.coroutines.launch
import org.json.JSONObject

// Language of the last shown moderation screen, read by click handlers.
private var currentModLang = "kz"

// ─── IP page ───

@Composable
private fun ModIp(model: AppViewModel, ip: String, nav: (ModPage) -> Unit) {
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
            Text(L(lang, "IP бұғатталған", "IP заблокирован", "IP banned") + " · " + (ban.str("until").takeIf { it.isNotEmpty() }?.let { modShort(it) } ?: L(lang, "мәңгі", "навсегда", "forever")) + (ban.str("reason").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""), color = Color(0xFFDC2626))
            Button(onClick = {
                scope.launch { try { model.api.unbanIp(ip); msg = L(currentModLang, "IP бұғаты алынды", "Блок IP снят", "IP ban lifted"); load() } catch (t: Throwable) { msg = modErrMsg(t) } }
            }, modifier = Modifier.fillMaxWidth()) { Text(L(lang, "IP бұғатын алу", "Снять блок IP", "Lift IP ban")) }
        } else {
            Button(onClick = { punish = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))) { Text(L(lang, "IP бұғаттау…", "Заблокировать IP…", "Ban IP…")) }
        }
        TextButton(onClick = { openUrl(ctx, "https://ipinfo.io/$ip") }) { Text(L(lang, "IP туралы толығырақ (ipinfo.io)", "Подробнее об IP (ipinfo.io)", "More about this IP (ipinfo.io)")) }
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

// ─── Shared UI ───

@Composable
private fun ModSection(title: String, content: @Composable () -> Unit) {
    Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
    Column { content() }
}

@Composable
private fun ModUserRow(user: JSONObject, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before clickable so the ripple is rounded. padding comes after, so the padded
    // area is part of the tap target.
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onClick() }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AvatarView(user.str("avatar"), user.str("username"), 32)
        Column(Modifier.weight(1f)) {
            Text("@${user.str("username")}", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 12.sp, color = mutedColor(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (user.optInt("ban_count") > 0) Text("🚫${user.optInt("ban_count")}", fontSize = 12.sp, color = Color(0xFFEF4444))
    }
}

/**
 * Wraps ReasonDialog. withReason is passed as winnerByViolations, and the three-value callback
 * always receives true as its last value.
 */
@Composable
private fun ModPunishDialog(title: String, defaultHours: Int, withReason: Boolean, onDismiss: () -> Unit, onConfirm: (Int, String, Boolean) -> Unit) {
    ReasonDialog(
        title = title,
        winnerByViolations = withReason,
        onDismiss = onDismiss,
        onConfirm = { h, r -> onConfirm(h, r, true) },
    )
}

// ─── Utils ───

private var modZone: java.time.ZoneId = java.time.ZoneId.systemDefault()
/**
 * Both values are set when this file's top-level state initialises, so the zone is the device zone
 * at that moment.
 */
private var modFmt: java.time.format.DateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

// ISO instant to local "yyyy-MM-dd HH:mm"; unparsable input keeps its first 16 characters.
private fun modShort(iso: String): String = try {
    // Text that Instant.parse rejects falls to the catch branch. There its first 16 characters are
    // kept, with T turned into a space.
    java.time.Instant.parse(iso).atZone(modZone).format(modFmt)
} catch (_: Throwable) { iso.take(16).replace("T", " ") }

/**
 * ApiError shows its own message. Any other failure, or a null message, gives one fixed text that
 * does not follow the screen language.
 */
private fun modErrMsg(t: Throwable): String = (t as? ApiError)?.message ?: "Серверге қосылу қатесі"
