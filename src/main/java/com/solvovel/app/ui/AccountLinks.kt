/*
 * The settings rows for the account's email and Telegram: the email dialog (send code, verify,
 * remove) and the Telegram block (link through the bot, unlink, the server's notices).
 * SettingsScreen places EmailSettingsRow(vm) and TelegramSettingsBlock(vm).
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every call is a POST whose body gains a "lang" field; put changes the JSONObject passed in, and
 * the default builds a fresh empty object on each call.
 */
internal suspend fun emailDialogPost(vm: AppViewModel, lang: String, action: String, body: JSONObject = JSONObject()): JSONObject =
    vm.api.call(action, "POST", body.put("lang", lang))

/**
 * Telegram actions send no field but lang.
 */
internal suspend fun postTelegram(vm: AppViewModel, lang: String, action: String): JSONObject = emailDialogPost(vm, lang, action)

/**
 * Copies one Telegram status response into the block's states; EmailDialog-style callers aren't
 * involved, only TelegramSettingsBlock's polling.
 */
internal fun applyTelegramState(notices: MutableState<List<ServerNotice>>, linked: MutableState<Boolean?>, username: MutableState<String?>,
                                loaded: MutableState<Boolean>, waiting: MutableState<Boolean>, r: JSONObject) {
    // optBoolean gives false when the field is missing, so after the first response linked is
    // never null again.
    linked.value = r.optBoolean("linked")
    // An empty name and the literal text "null" both count as no username, so no "@" suffix is
    // shown.
    username.value = r.optString("username").takeIf { it.isNotEmpty() && it != "null" }
    // A missing "notices" array gives a 0..0 range and an empty list; the !! is reached only when
    // the range is non-empty, which needs a non-null array.
    notices.value = r.optJSONArray("notices").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map { ServerNotice(it.optString("level"), it.optString("id"), it.optString("text")) } }
    // Set after any response that parsed, which unlocks the status text and the link or unlink
    // button.
    loaded.value = true
    // A linked answer ends the wait and with it the polling loop; an unlinked answer leaves
    // waiting as it was.
    if (linked.value == true) waiting.value = false
}

/** The email row: the bound address (or a prompt) that opens the dialog. */
@Composable
fun EmailSettingsRow(vm: AppViewModel) {
    val lang = vm.language
    val current = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf(false) }
    // Runs once per entry; a failure is dropped without a report, so the row keeps showing the
    // link prompt.
    LaunchedEffect(Unit) { runCatching { emailDialogPost(vm, lang, "email_status") }.onSuccess { r -> current.value = r.optString("email").takeIf { it.isNotEmpty() && it != "null" } } }
    Column(Modifier.fillMaxWidth().clickable { open.value = true }.padding(vertical = 12.dp)) {
        Text(L(lang, "Электрондық пошта", "Электронная почта", "Email"), fontWeight = FontWeight.SemiBold)
        Text(current.value ?: L(lang, "Поштаны байланыстыру", "Привязать почту", "Link an email"), color = mutedColor(), fontSize = 13.sp)
    }
    // current is passed as the state itself, so the dialog can write the bound address back into
    // this row.
    if (open.value) EmailDialog(vm, lang, current) { open.value = false }
}

/** Step 0: type the email; 1: type the code sent there; 2: done. A bound email can be removed. */
@Composable
fun EmailDialog(vm: AppViewModel, lang: String, current: MutableState<String?>, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from the bound address; later changes to current don't reset what was typed.
    val email = remember { mutableStateOf(current.value ?: "") }
    val pending = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val step = remember { mutableStateOf(0) }
    // Each tap starts its own coroutine in the dialog's scope, and any exception goes to
    // vm.reportError instead of crashing; closing the dialog cancels what is still running.
    fun run(block: suspend () -> Unit) { scope.launch { try { block() } catch (e: Exception) { vm.reportError(e) } } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L(lang, "Электрондық пошта", "Электронная почта", "Email")) },
        text = {
            Column {
                when (step.value) {
                    // Trimming on every keystroke means spaces can never be typed into the field.
                    0 -> OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text("Email") }, singleLine = true)
                    1 -> {
                        Text(L(lang, "Кодты ${pending.value} поштасына жібердік", "Код отправлен на ${pending.value}", "We sent a code to ${pending.value}"), fontSize = 13.sp)
                        OutlinedTextField(code.value, { code.value = it.trim() }, label = { Text(L(lang, "Код", "Код", "Code")) }, singleLine = true)
                    }
                    else -> Text(L(lang, "Пошта байланыстырылды: ", "Почта привязана: ", "Email linked: ") + current.value.orEmpty())
                }
                // Removal is offered only on the first step and only while an address is bound.
                if (step.value == 0 && current.value != null) TextButton(onClick = { run { removeEmail(vm, lang, current, email, step) } }) {
                    Text(L(lang, "Поштаны өшіру", "Отвязать почту", "Remove email"), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            when (step.value) {
                // The state holders themselves, not their values, go to sendEmailCode and
                // verifyEmailCode.
                0 -> TextButton(onClick = { run { sendEmailCode(email, vm, lang, pending, code, step) } }, enabled = email.value.isNotEmpty()) { Text(L(lang, "Код жіберу", "Отправить код", "Send code")) }
                1 -> TextButton(onClick = { run { verifyEmailCode(pending, code, vm, lang, current, step) } }, enabled = code.value.isNotEmpty()) { Text(L(lang, "Растау", "Подтвердить", "Verify")) }
                else -> TextButton(onClick = onClose) { Text(L(lang, "Дайын", "Готово", "Done")) }
            }
        },
        dismissButton = { if (step.value < 2) TextButton(onClick = onClose) { Text(L(lang, "Бас тарту", "Отмена", "Cancel")) } },
    )
}

/** Telegram link state; while waiting for the bot it asks the server again every 3 s. */
@Composable
fun TelegramSettingsBlock(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val notices = remember { mutableStateOf<List<ServerNotice>>(emptyList()) }
    val linked = remember { mutableStateOf<Boolean?>(null) }
    val username = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val waiting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on waiting, so the effect restarts whenever it flips. With waiting false it asks the
    // server once and stops. When it turns true, it asks at 0 s, 3 s, 6 s and so on until a linked
    // answer sets it false, which restarts the effect for one last fetch. Failed requests are
    // skipped and the loop goes on.
    LaunchedEffect(waiting.value) {
        do {
            runCatching { postTelegram(vm, lang, "tg_status") }.onSuccess { applyTelegramState(notices, linked, username, loaded, waiting, it) }
            if (waiting.value) delay(3_000)
        } while (waiting.value)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text("Telegram", fontWeight = FontWeight.SemiBold)
        // Nothing is shown until the first status response arrives.
        if (loaded.value) Text(
            if (linked.value == true) L(lang, "Байланыстырылды", "Привязан", "Linked") + (username.value?.let { " · @$it" } ?: "")
            else if (waiting.value) L(lang, "Боттан растауды күтудеміз…", "Ждём подтверждения от бота…", "Waiting for the bot…")
            else L(lang, "Байланыстырылмаған", "Не привязан", "Not linked"),
            color = mutedColor(), fontSize = 13.sp,
        )
        // Notices with level "error" are drawn in the error colour; any other level is muted.
        notices.value.forEach { Text(it.text, fontSize = 13.sp, color = if (it.level == "error") MaterialTheme.colorScheme.error else mutedColor()) }
        error.value?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.error) }
        // Before the first status loads, neither button is shown, since both branches need a
        // response.
        if (linked.value == true) TextButton(onClick = { scope.launch { telegramUnlink(notices, linked, username, loaded, waiting, vm, lang) } }) {
            Text(L(lang, "Telegram-ды ажырату", "Отвязать Telegram", "Unlink Telegram"))
        } else if (loaded.value) TextButton(onClick = { scope.launch { telegramLinkStart(error, vm, lang, context, waiting) } }) {
            Text(L(lang, "Telegram-ды байланыстыру", "Привязать Telegram", "Link Telegram"))
        }
    }
}
