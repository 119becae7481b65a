/*
 * Shows a support chat thread and keeps it current by polling the server. SupportChatScreen keeps
 * the messages, thread status, draft text and sending flag in remembered Compose state. load()
 * fills that state from the "support_thread" call, using msgs() to parse the reply. The state and
 * scroll position then go to supportChatScaffoldContent for drawing.
 */
package com.solvovel.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.solvovel.app.data.objects
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Puts the text on the system clipboard as plain text with the label "pdd".
 */
internal fun copy(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("pdd", text))
}

/**
 * Missing fields become 0 or an empty string through optInt and optString.
 */
/** One support message; a data class, so polls compare lists by value. sender: user, ai or staff. */
data class SMsg(val id: Int, val sender: String, val body: String, val createdAt: String)

internal fun JSONObject.msgs(): List<SMsg> =
    objects(optJSONArray("messages")).map {
        SMsg(it.optInt("id"), it.optString("sender"), it.optString("body"), it.optString("created_at"))
    }

@Composable
fun SupportChatScreen(vm: AppViewModel) {
    val language = vm.language
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<SMsg>() }
    val status = remember { mutableStateOf("ai") }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Replaces the messages only when they changed; failures are ignored.
    suspend fun load() {
        runCatching { vm.api.call("support_thread") }.onSuccess { res ->
            val latest = res.msgs()
            // The list is rebuilt only on a change, so an unchanged poll leaves the state alone.
            if (latest != messages.toList()) {
                messages.clear(); messages.addAll(latest)
            }
            // A missing thread gives "ai", but a thread without a status gives an empty string.
            status.value = res.optJSONObject("thread")?.optString("status") ?: "ai"
        }
    }

    // Loads right away, then polls every 15 seconds.
    LaunchedEffect(Unit) {
        // The loop ends when the screen leaves composition, because its coroutine is then
        // cancelled inside delay.
        while (true) {
            load()
            delay(15_000)
        }
    }
    // Keyed on the count, so a reply with the same number of messages does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
    }

    Scaffold(
        topBar = {
            ScreenTopBar(L(language, "Техподдержка", "Техподдержка", "Support"), { vm.pop() }, false)
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        supportChatScaffoldContent(listState, language, messages, status, scope, vm, input, sending, padding)
    }
}
