/*
 * Supplies helpers for the moderation dialogs: it routes hour selection and punish confirmation
 * through the punish-state helpers, and adds a cancel button, a horizontal scroll
 * modifier and a message dialog. modAct sends a moderation action to the server and always returns
 * a string to show in ModMessage.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

// The dialog's states, read and written through these.
internal fun punishHours(s: MutableState<Int>) = s.value
internal fun setPunishHours(s: MutableState<Int>, v: Int) { s.value = v }
internal fun punishReason(s: MutableState<String>) = s.value
internal fun punishBlockAccounts(s: MutableState<Boolean>) = s.value

internal fun selectHours(hours: Int, hoursState: MutableState<Int>) {
    setPunishHours(hoursState, hours)
}

// Passes the chosen hours, reason and block-accounts flag to the callback, then closes the dialog.
internal fun confirmPunish(
    onConfirm: (Int, String, Boolean) -> Unit,
    onDismiss: () -> Unit,
    hoursState: MutableState<Int>,
    reasonState: MutableState<String>,
    blockAccountsState: MutableState<Boolean>
) {
    // The three values are read from their states before onDismiss runs.
    onConfirm(
        punishHours(hoursState),
        punishReason(reasonState),
        punishBlockAccounts(blockAccountsState)
    )
    onDismiss()
}

@Composable
internal fun cancelSlot(onDismiss: () -> Unit, lang: String) { TextButton(onDismiss) { Text(L(lang, "Бас тарту", "Отмена", "Cancel")) } }

/**
 * The scroll state is remembered, so the scroll position survives recomposition at the same call
 * site.
 */
@Composable
internal fun Modifier.horizontalScrollCompat(): Modifier =
    this.then(Modifier.horizontalScroll(rememberScrollState()))

// Универсальный action: делает POST на admin_mod_act с нужным act и возвращает message (или текст ошибки)
internal suspend fun modAct(
    vm: AppViewModel,
    action: String,
    params: JSONObject
): String = try {
    // JSONObject.put changes the caller's object and replaces any earlier "act" entry. Any
    // throwable from these lines but a cancellation (which goes on) becomes its message, or
    // "error" when the message is null.
    val r = vm.api.call("admin_mod_act", "POST", params.put("act", action))
    // A reply without "message" gives "OK".
    r.optString("message", "OK")
} catch (e: CancellationException) { throw e } catch (e: Throwable) { e.message ?: "error" }

@Composable
internal fun ModMessage(text: String?, onClose: () -> Unit) {
    // A null text shows no dialog. Both the OK button and dismissing the dialog call onClose.
    if (text == null) return
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("OK") } },
        text = { Text(text) },
    )
}
