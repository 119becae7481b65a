/*
 * Drives a staff view of one support thread. The load step fetches the thread into a shared
 * message list and a summary string. The header row and lazy list items read those same states,
 * and the header buttons and send step launch further suspend calls in the caller's coroutine
 * scope.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads a support thread: replaces the message list and builds the "@user · status" summary line.
internal suspend fun staffThreadLoad(model: AppViewModel, id: Int, msgs: SnapshotStateList<SMsg>, summaryState: MutableState<String>) {
    // runCatching turns any failure into a result that is ignored, so on error the message list
    // and summary keep their previous values.
    val result = runCatching { model.api.call("support_view", params = mapOf("id" to id.toString())) }
    result.onSuccess { res ->
        msgs.clear(); msgs.addAll(res.msgs())
        val t = res.optJSONObject("thread")
        val u = t?.optString("username").orEmpty(); val status = t?.optString("status").orEmpty()
        // A missing or empty reason adds nothing, so a username of "ann" with status "open" gives
        // "@ann · open".
        val reason = t?.optString("reason")?.let { if (it.isNotEmpty()) "\nИИ: $it" else "" } ?: ""
        summaryState.value = "@$u · $status$reason"
    }
}

@Composable
internal fun staffThreadActions(
    onClose: () -> Unit, scope: CoroutineScope, model: AppViewModel,
    id: Int, summaryState: MutableState<String>, lang: String, msgs: SnapshotStateList<SMsg>
) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 36.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClose) { Text("‹ Назад") }
        // Shows only the "@user" part of the summary, so "@ann · open" becomes "@ann"; without "
        // ·" the whole string is shown.
        Text(summaryState.value.substringBefore(" ·"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // The remember keys rebuild the lambda only when its captured values change.
        val close: () -> Unit = remember(scope, model, id, onClose) { { scope.launch { closeSupportThread(model, id, onClose) } } }
        TextButton(close) { Text(L(lang, "Жабу", "Закрыть", "Close")) }
        val open: () -> Unit = remember(scope, model, id) { { scope.launch { openSupportThread(model, id, msgs, summaryState) } } }
        TextButton(open) { Text(L(lang, "Өтінішке", "В обращения", "To requests")) }
    }
}

internal fun staffThreadItems(msgs: SnapshotStateList<SMsg>, summaryState: MutableState<String>, lang: String, lz: LazyListScope) {
    lz.item { Text(summaryState.value, color = mutedColor(), fontSize = 12.sp) }
    // Rows are keyed by message id, so ids must be unique within the list, because lazy lists
    // reject duplicate keys.
    lz.items(msgs.size, key = StaffThreadKey({ (it as SMsg).id }, msgs), contentType = StaffThreadContentType(StaffThreadNoContentType, msgs)) { i -> StaffThreadItem(i, msgs, lang) }
}

internal fun staffThreadSend(scope: CoroutineScope, replyState: MutableState<String>, model: AppViewModel, id: Int, msgs: SnapshotStateList<SMsg>) {
    val text = replyState.value.trim()
    // Blank or whitespace-only input sends nothing, and the field is cleared before the send
    // coroutine starts.
    if (text.isNotEmpty()) { replyState.value = ""; scope.launch { sendStaffThreadReply(model, id, text, msgs) } }
}
