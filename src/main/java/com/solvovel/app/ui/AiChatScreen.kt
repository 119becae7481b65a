package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.AiMessage
import com.solvovel.app.data.aiHistory
import com.solvovel.app.data.aiSend
import com.solvovel.app.ui.theme.pddBlue
import kotlinx.coroutines.launch

@Composable
fun AiChatScreen(vm: AppViewModel, questionId: Int = 0) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // Held in a snapshot state list, so each add or clear recomposes the LazyColumn; the list
    // lives only as long as this composition, and the saved conversation is fetched again from
    // aiHistory on the next entry.
    val msgs = remember { mutableStateListOf<AiMessage>() }
    var input by remember { mutableStateOf("") }
    // Guards against overlapping requests: send returns early while it is true, the send button is
    // disabled, and the typing row is shown at the end of the list.
    var sending by remember { mutableStateOf(false) }
    // Stays true until the history request has finished or failed; meanwhile the list area shows a
    // spinner, but the input row below is already usable.
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val focus = LocalFocusManager.current
    // Keyed on whether a scroll is in progress, so the effect reruns when scrolling starts or
    // stops and clears focus at the start, which closes the keyboard while the user scrolls.
    LaunchedEffect(listState.isScrollInProgress) { if (listState.isScrollInProgress) focus.clearFocus() }

    // When msgs is non-empty the empty-state item is absent, so index msgs.size - 1 is always the
    // last bubble; the typing row after it is not the scroll target.
    suspend fun scrollToEnd() {
        if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1)
    }

    // The user message is shown, the field cleared and sending set before the coroutine starts, so
    // a second tap in the same frame hits the sending check and is dropped; for example "  hi " is
    // sent as "hi", while "   " is ignored.
    fun send(text: String, qId: Int) {
        val question = text.trim()
        if (question.isEmpty() || sending) return
        msgs.add(AiMessage("user", question))
        input = ""
        sending = true
        // Launched in the screen's remembered scope, so the request is tied to this composition
        // rather than to the caller.
        scope.launch {
            scrollToEnd()
            try {
                // The question id is attached only when a test question is being explained.
                val reply = vm.api.aiSend(question, qId.takeIf { it > 0 })
                msgs.add(AiMessage("assistant", reply))
            } catch (e: Throwable) {
                msgs.add(
                    AiMessage(
                        "assistant",
                        "\u26a0\ufe0f " + L(
                            lang,
                            "ИИ қазір қолжетімсіз. Кейінірек қайталап көріңіз.",
                            "ИИ сейчас недоступен. Попробуйте позже.",
                            "The AI is unavailable right now. Please try again later.",
                        ),
                    ),
                )
            }
            // Reset after both the success and the failure branch, which re-enables the send
            // button and removes the typing row before the final scroll.
            sending = false
            scrollToEnd()
        }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition; history is
    // appended before any automatic request, so the explanation request appears after the earlier
    // messages.
    LaunchedEffect(Unit) {
        // Load the earlier conversation; a failure just leaves the chat empty.
        runCatching { msgs.addAll(vm.api.aiHistory()) }
        loading = false
        scrollToEnd()
        // A positive questionId sends a fixed localized prompt along with that id; the default 0
        // opens a plain chat with no automatic message.
        if (questionId > 0) {
            send(L(lang, "Осы сұрақты түсіндіріп берші.", "Объясни, пожалуйста, этот вопрос.", "Please explain this question."), questionId)
        }
    }

    Scaffold(
        topBar = {
            ScreenTopBar(
                L(lang, "ROVA ИИ", "ROVA ИИ", "ROVA AI"),
                onBack = { vm.pop() },
                actions = {
                    IconButton(onClick = { scope.launch { AiClearAction(msgs, vm)(this) } }) {
                        Icon(Icons.Filled.DeleteOutline, contentDescription = L(lang, "Тазалау", "Очистить", "Clear"))
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // While history loads, the whole list area is replaced by a centered spinner instead
            // of an empty chat.
            if (loading) {
                CenterLoading()
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The hint item only exists while there are no messages, so it disappears as
                    // soon as the first user message is added.
                    if (msgs.isEmpty()) {
                        item {
                            Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("🤖", fontSize = 40.sp)
                                Spacer(Modifier.size(10.dp))
                                Text(
                                    L(
                                        lang,
                                        "Жол ережелері бойынша кез келген сұрақ қойыңыз. Тест кезінде «Түсіндір» батырмасын бассаңыз, сұрақты осында талдаймын.",
                                        "Задайте любой вопрос по правилам дорожного движения. Нажмите «Объяснить» в тесте — и я разберу вопрос здесь.",
                                        "Ask anything about the traffic rules. Tap “Explain” in the test and I’ll break the question down here.",
                                    ),
                                    color = mutedColor(),
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(horizontal = 24.dp),
                                )
                            }
                        }
                    }
                    // Messages are keyed by position only, and AiBubble picks the layout from the
                    // role.
                    items(msgs.size, key = AiChatItemsKey({ i, _ -> i }, msgs), contentType = AiChatItemsNoContentType(msgs)) { AiChatItemContent(msgs)(this, it) }
                    // Shown only while a request is pending, after the last bubble.
                    if (sending) item { AiTyping(lang) }
                }
            }
            // imePadding and navigationBarsPadding keep the input row above the keyboard and the
            // system navigation bar.
            Row(
                modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(L(lang, "Сұрағыңызды жазыңыз…", "Напишите вопрос…", "Type your question…")) },
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp),
                )
                // Uses the same two checks as send, blank text and a pending request, so the
                // button is never enabled for input that send would drop.
                val canSend = input.isNotBlank() && !sending
                IconButton(
                    onClick = {
                        send(input, 0)
                    },
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(if (canSend) pddBlue else cardColor()),
                    enabled = canSend,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = L(lang, "Жіберу", "Отправить", "Send"),
                        tint = if (canSend) Color.White else mutedColor(),
                    )
                }
            }
        }
    }
}

/**
 * Only the role "user" gets a right-aligned card bubble capped at 300 dp wide; every other role,
 * including the local warning messages, is rendered full width through RichAnswer.
 */
@Composable
internal fun AiBubble(m: AiMessage) {
    if (m.role == "user") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Box(
                Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(20.dp)).background(cardColor()).padding(horizontal = 14.dp, vertical = 10.dp),
            ) { Text(m.content, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.5.sp) }
        }
    } else {
        RichAnswer(m.content)
    }
}

/**
 * Appears as the last list item while sending is true, pairing a small spinner with localized
 * "typing" text.
 */
@Composable
private fun AiTyping(lang: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = pddBlue, strokeWidth = 2.dp)
        Text(L(lang, "Жазып жатыр…", "Печатает…", "Typing…"), color = mutedColor(), fontSize = 13.sp)
    }
}
