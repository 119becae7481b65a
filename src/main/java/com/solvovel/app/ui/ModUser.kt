/*
 * Shows a moderator's page for one user account. It loads a JSON detail object for the given id,
 * then lists the profile facts, punishment buttons, IP addresses, other accounts on the same IPs,
 * reports, written texts, devices and the admin log. Several remembered holders drive the screen:
 * detail is null until the load fills it, action picks which punishment dialog is open,
 * wipeConfirm gates the delete-everything dialog, message carries a result text, and chosenIps
 * collects the addresses picked for an IP ban. The first load goes through modUserLoad, and every
 * moderator action goes through modUserAct. Both are handed these same holders.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import com.solvovel.app.ui.theme.pddRed
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole page depends on one composition pass. It returns early with a spinner while detail is
 * null, and otherwise builds the scrolling column, then whichever dialog action selects, the wipe
 * confirmation and the message popup.
 */
@Composable
internal fun ModUser(model: AppViewModel, id: Int, onOpen: (ModPage) -> Unit) {
    val language = model.language
    currentModLang = language
    val scope = rememberCoroutineScope()
    // Keyed on id, so switching to another user drops the old JSON and the spinner shows instead
    // of the previous account's data.
    val detail = remember(id) { mutableStateOf<JSONObject?>(null) }
    val action = remember { mutableStateOf<String?>(null) }
    val wipeConfirm = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Also keyed on id, so IPs ticked for one user are not carried into an IP ban of the next.
    val chosenIps = remember(id) { mutableStateListOf<String>() }

    // Runs again whenever id changes, which cancels the coroutine started for the previous id.
    LaunchedEffect(id) {
        modUserLoad(model, id, chosenIps, detail)
    }

    val user = detail.value
    // Nothing below may read detail until the load has set it.
    if (user == null) {
        CenterLoading()
        return
    }

    // A missing "user" key falls back to an empty object. The opt calls then give defaults: the
    // header reads just "@", counters read 0 and every flag is false.
    val userObject = user.optJSONObject("user") ?: JSONObject()
    val ips = objects(user.optJSONArray("ips"))
    val sameIp = objects(user.optJSONArray("same"))
    val isAdminTarget = userObject.optBoolean("is_admin")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("@${userObject.optString("username")}", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        if (str(userObject, "nickname").isNotEmpty()) {
            Text(str(userObject, "nickname"), color = mutedColor())
        }
        ModBadges(userObject)
        Spacer(Modifier.height(8.dp))

        KV("ID", userObject.optInt("id").toString())
        KV(L(language, "Тіркелген", "Регистрация", "Created"), modShort(str(userObject, "created_at")))
        KV(L(language, "Соңғы кіру", "Последний вход", "Last seen"), modShort(str(userObject, "last_seen")))
        KV(L(language, "Соңғы IP", "Последний IP", "Last IP"), str(userObject, "last_ip").ifEmpty { "—" })
        KV(L(language, "Түрлі IP", "Разных IP", "Different IPs"), ips.size.toString())
        // One account can appear once per shared IP, so ids are deduplicated before counting. For
        // example, entries with ids 5, 5 and 9 show 2.
        KV(
            L(language, "Бір IP-дегі басқа аккаунт", "Других аккаунтов на IP", "Other accounts on IP"),
            sameIp.map { it.optInt("id") }.toSet().size.toString()
        )
        // An absent "reports" array makes the safe call chain yield null, which becomes "0".
        KV(
            L(language, "Шағымдар", "Жалобы", "Reports"),
            user.optJSONArray("reports")?.length()?.toString() ?: "0"
        )
        KV(
            L(language, "Пост / пікір / тест", "Посты / коммент. / тесты", "Posts / comments / tests"),
            "${userObject.optInt("posts")} / ${userObject.optInt("comments")} / ${userObject.optInt("tests")}"
        )
        // The ban reason row needs both the blocked flag and a non-empty reason. A ban with no
        // reason shows no row.
        if (userObject.optBoolean("blocked") && str(userObject, "block_reason").isNotEmpty()) {
            KV(L(language, "Бан себебі", "Причина бана", "Ban reason"), str(userObject, "block_reason"))
        }
        if (userObject.optBoolean("muted")) {
            KV(
                L(language, "Жаза алмайды", "Не может писать до", "Muted until"),
                modShort(str(userObject, "mute_until"))
            )
        }

        // Admin targets get a notice instead of the punishment section. The IP section below still
        // renders and is told the target is an admin.
        if (isAdminTarget) {
            Spacer(Modifier.height(8.dp))
            Text(L(language, "Бұл — админ аккаунт, оған жаза қолданылмайды.", "Это админ, к нему наказания не применяются.", "This is an admin account; no punishments apply."), color = mutedColor())
        } else {
            ModSection(L(language, "Жаза", "Наказание", "Punish")) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Lifting a ban or mute runs at once with no dialog. Imposing one only sets
                    // action, which opens the matching dialog after the column.
                    if (userObject.optBoolean("blocked")) {
                        Button(
                            onClick = { modUserAct(scope, model, id, message, chosenIps, detail, "unblock") },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(L(language, "Бұғатты алу", "Разблокировать", "Unban")) }
                    } else {
                        Button(
                            onClick = { action.value = "block" },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = pddRed)
                        ) { Text(L(language, "Бан…", "Бан…", "Ban…")) }
                    }
                    if (userObject.optBoolean("muted")) {
                        OutlinedButton(
                            onClick = { modUserAct(scope, model, id, message, chosenIps, detail, "unmute") },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(L(language, "Жазуға рұқсат беру", "Разрешить писать", "Unmute")) }
                    } else {
                        Button(
                            onClick = { action.value = "mute" },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706))
                        ) { Text(L(language, "Жазуға тыйым…", "Запретить писать…", "Mute…")) }
                    }
                    // Deleting everything only raises the confirmation flag; the actual call waits
                    // for the dialog's confirm button.
                    OutlinedButton(
                        onClick = { wipeConfirm.value = true },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(L(language, "Барлық жазғанын өшіру", "Удалить всё написанное", "Delete everything it wrote"), color = pddRed) }
                }
            }
        }

        ModSection(L(language, "IP адрестер", "IP-адреса", "IP addresses")) {
            // Receives chosenIps and action, the same holders the "ipban" dialog below reads its
            // addresses from and is opened by.
            ModUserIpHistory(ips, language, isAdminTarget, chosenIps, { onOpen(ModPage.Ip(it)) }, action)
        }

        if (sameIp.isNotEmpty()) {
            ModSection(L(language, "Бір IP-ден кірген басқа аккаунттар", "Другие аккаунты с тех же IP", "Other accounts on the same IPs")) {
                // Each row's subtitle is "ip · last seen", and tapping it hands the entry to
                // modIpOpenUser with the screen's navigation callback.
                for (sameIpItem in sameIp) {
                    ModUserRow(sameIpItem, str(sameIpItem, "ip") + " · " + modShort(str(sameIpItem, "last_seen"))) {
                        modIpOpenUser(onOpen, sameIpItem)
                    }
                }
            }
        }

        ModSection(L(language, "Шағымдар", "Жалобы", "Reports")) {
            val reports = objects(user.optJSONArray("reports"))
            if (reports.isEmpty()) {
                Text(L(language, "Шағым жоқ", "Жалоб нет", "No reports"), color = mutedColor())
            }
            // An empty list shows the "No reports" text, and the loop then draws nothing.
            for (report in reports) {
                Column(modifier = Modifier.padding(vertical = 5.dp)) {
                    Text(report.optString("type") + " · " + (str(report, "reason").ifEmpty { "—" }))
                    Text("@" + str(report, "reporter") + " · " + modShort(str(report, "created_at")) + " · " + report.optString("status"), color = mutedColor(), fontSize = 12.sp)
                }
            }
        }

        ModSection(L(language, "Жазғандары", "Что писал", "What it wrote")) {
            val wrote = objects(user.optJSONArray("texts"))
            if (wrote.isEmpty()) {
                Text(L(language, "Жоқ", "Нет", "Nothing"), color = mutedColor())
            }
            for (item in wrote) {
                val kind = item.optString("kind")
                val label = when (kind) {
                    "post" -> L(language, "Пост", "Пост", "Post")
                    "comment" -> L(language, "Пікір", "Комментарий", "Comment")
                    "room" -> L(language, "Топтық чат", "Группа", "Group chat")
                    else -> L(language, "Шағым түскен жеке хабарлама", "Жалоба на личное сообщение", "Reported private message")
                }
                Column(modifier = Modifier.padding(vertical = 6.dp)) {
                    val where = str(item, "where")
                    Text(label + (if (where.isNotEmpty()) " · $where" else ""), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (item.optString("kind") == "message") pddRed else mutedColor())
                    // An empty body is shown as the "(фото)" placeholder rather than a blank line.
                    Text(str(item, "body").ifEmpty { "(фото)" }, fontSize = 14.sp)
                    Text(modShort(str(item, "created_at")), color = mutedColor(), fontSize = 11.sp)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3F))
            }
        }

        ModSection(L(language, "Құрылғылар", "Устройства", "Devices")) {
            val devices = objects(user.optJSONArray("devices"))
            for (device in devices) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // A missing device name shows "—". Devices flagged revoked get a signed-out
                    // suffix after the last-active time.
                    Text((str(device, "name").ifEmpty { "—" }) + " · " + device.optString("platform"), fontWeight = FontWeight.SemiBold)
                    Text(
                        str(device, "ip") + " · " + modShort(str(device, "last_active_at")) +
                            (if (device.optBoolean("revoked")) " · " + L(language, "шығарылған", "выход", "signed out") else ""),
                        color = mutedColor(),
                        fontSize = 12.sp
                    )
                }
            }
        }

        // The admin-actions section appears only when the "log" array exists and has at least one
        // entry.
        val actions = user.optJSONArray("log")
        if (actions != null && actions.length() > 0) {
            ModSection(L(language, "Әкімші әрекеттері", "Действия админов", "Admin actions")) {
                ModLogRows(actions)
            }
        }
        Spacer(Modifier.height(30.dp))
    }

    // The string in action chooses the dialog: "block", "mute" or "ipban". Null or any other value
    // shows none. Every dismiss callback resets action to null.
    when (action.value) {
        "block" -> {
            // The ban dialog starts from 0 and the mute dialog from 168. Only the IP ban passes
            // true as the third argument. Block and mute ignore freezeAccounts and send just hours
            // and reason.
            ModPunishDialog(L(language, "Бан", "Бан", "Ban"), 0, false, {
                action.value = null
            }, { hours, reason, freezeAccounts ->
                val payload = JSONObject().put("hours", hours).put("reason", reason)
                modUserAct(scope, model, id, message, chosenIps, detail, "block", payload)
            })
        }
        "mute" -> {
            ModPunishDialog(L(language, "Жазуға тыйым", "Запрет писать", "Mute"), 168, false, {
                action.value = null
            }, { hours, reason, freezeAccounts ->
                val payload = JSONObject().put("hours", hours).put("reason", reason)
                modUserAct(scope, model, id, message, chosenIps, detail, "mute", payload)
            })
        }
        "ipban" -> {
            // The IP ban payload snapshots chosenIps with toList at confirm time. It sends those
            // addresses together with hours, reason, and freezeAccounts as block_accounts.
            ModPunishDialog(L(language, "IP бұғаттау", "Заблокировать IP", "Ban IP"), 168, true, {
                action.value = null
            }, { hours, reason, freezeAccounts ->
                val payload = JSONObject()
                    .put("ips", JSONArray(chosenIps.toList()))
                    .put("hours", hours)
                    .put("reason", reason)
                    .put("block_accounts", freezeAccounts)
                modUserAct(scope, model, id, message, chosenIps, detail, "ipban", payload)
            })
        }
    }

    // Confirming clears the flag first so the dialog closes, then starts the "wipe" action with no
    // payload.
    if (wipeConfirm.value) {
        AlertDialog(
            onDismissRequest = { wipeConfirm.value = false },
            text = { Text(L(language, "Осы аккаунттың барлық посттары, пікірлері және топтық хабарламалары өшіріледі. Қайтару мүмкін емес.", "Все посты, комментарии и сообщения в группах этого аккаунта будут удалены. Вернуть нельзя.", "All posts, comments and group messages of this account will be deleted. This cannot be undone.")) },
            confirmButton = {
                TextButton(onClick = {
                    wipeConfirm.value = false
                    modUserAct(scope, model, id, message, chosenIps, detail, "wipe")
                }) { Text(L(language, "Өшіру", "Удалить", "Delete"), color = pddRed) }
            },
            dismissButton = {
                TextButton(onClick = {
                    wipeConfirm.value = false
                }) { Text(L(language, "Бас тарту", "Отмена", "Cancel")) }
            }
        )
    }

    // Shows whatever text the last load or action left in message. Dismissing it clears the
    // holder, so the popup does not return on the next composition.
    ModMessage(message.value) {
        message.value = null
    }
}
