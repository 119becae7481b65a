/*
 * Renders and drives a support chat. A lazy-list builder emits an instruction line, one bubble per
 * message and, while the chat status is "open", a note that the request is with support. Sending
 * trims the input and adds the user's message to the shared list at once. It then launches a
 * coroutine that passes the text to the view model and appends each reply to that same list.
 * Bubble picks a message's side, color and label from its sender, and the staff view mirrors the
 * sides.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.ui.theme.pddBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.supportChatLazyContent(
    list: SnapshotStateList<SMsg>,
    lang: String,
    status: MutableState<String>,
) {
    item {
        Text(L(lang, "Сұрағыңызды жазыңыз. Алдымен ИИ көмекшісі жауап береді, нақты мәселе болса — қолдау қызметіне жібереді.", "Опишите вопрос. Сначала ответит ИИ-помощник, а если вопрос реальный — передаст его в поддержку.", "Describe your question. The AI helper answers first and passes real issues to the support team."), color = mutedColor(), fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
    }
    // Keys must be unique. Local ids run -1, -2, -3 as the list grows from 0, 1, 2 items, so they
    // never repeat while the list only grows.
    items(list.size, key = SupportChatKey({ (it as SMsg).id }, list), contentType = SupportChatContentType(SupportChatNoContentType, list)) { SupportChatItem(it, list, lang) }
    if (supportChatStatus(status) == "open") item { Text(L(lang, "Өтінішіңіз қолдау қызметінде. Жауап осында келеді.", "Ваше обращение у поддержки. Ответ придёт сюда.", "Your request is with the support team."), color = Color(0xFF30A46C), fontSize = 12.sp) }
}

internal fun supportChatSend(
    list: SnapshotStateList<SMsg>,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    status: MutableState<String>,
) {
    val t = supportChatInput(input).trim()
    // Blank input, or a send that has not finished, ends the call here, so at most one request
    // runs at a time.
    if (t.isEmpty() || supportChatBusy(busy)) return
    // Input is cleared and busy is set before the coroutine starts, so a second tap in between is
    // rejected.
    setSupportChatInput(input, "")
    setSupportChatBusy(busy, true)
    // Temporary negative id for the locally added message.
    list.add(SMsg(-list.size - 1, "user", t, ""))
    scope.launch {
        // The reply replaces the list and updates the thread status.
        sendSupportMessage(vm, t, list, status, busy)
        setSupportChatBusy(busy, false)
    }
}

@Composable
internal fun Bubble(lang: String, msg: SMsg, staff: Boolean = false) {
    // A message is drawn on the right when it is "mine": user messages in the user view, and any
    // non-user message in the staff view.
    val me = if (staff) msg.sender != "user" else msg.sender == "user"
    val c = if (msg.sender == "user") cardColor() else if (msg.sender == "ai") Color(0xFF7C3AED).copy(alpha = 0.12f) else pddBlue.copy(alpha = 0.14f)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (me) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(c).padding(horizontal = 13.dp, vertical = 9.dp)) {
            // The sender label appears on every non-user message, and on all messages in the staff
            // view.
            if (msg.sender != "user" || staff) {
                val who = if(msg.sender=="ai") L(lang,"ИИ көмекшісі","ИИ-помощник","AI helper") else if(msg.sender=="staff") L(lang,"Қолдау қызметі","Поддержка","Support") else L(lang,"Қолданушы","Пользователь","User")
                Text(who, color = if (msg.sender == "ai") Color(0xFF7C3AED) else pddBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(msg.body, fontSize = 15.sp)
            // The timestamp appears only in the staff view, and is skipped when empty.
            if (staff && msg.createdAt.isNotEmpty()) Text(msg.createdAt, color = mutedColor(), fontSize = 10.sp)
        }
    }
}

// Plain reads and writes of the chat's states, as the functions above use them.
internal fun supportChatInput(s: MutableState<String>) = s.value
internal fun setSupportChatInput(s: MutableState<String>, v: String) { s.value = v }
internal fun supportChatBusy(s: MutableState<Boolean>) = s.value
internal fun setSupportChatBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun supportChatStatus(s: MutableState<String>) = s.value
internal fun readDraft(s: MutableState<String>) = s.value
internal fun setDraft(s: MutableState<String>, v: String) { s.value = v }
internal fun isSending(s: MutableState<Boolean>) = s.value
