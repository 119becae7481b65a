/*
 * Draws the support chat body from state that the caller owns and passes in: the message list, the
 * status holder, the draft text, the sending flag, a coroutine scope and the view model.
 * Typing updates the draft through setDraft. Pressing send hands all of that shared state to
 * supportChatSend. Because draftState and sendingState are read during composition, any change to them
 * recomposes the input row and updates whether the button is enabled and how it looks.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvovel.app.ui.theme.pddBlue
import kotlinx.coroutines.CoroutineScope

// Scaffold body of the support chat: a scrolling message list, a draft input row and a send button.
@Composable
internal fun supportChatScaffoldContent(
    listState: LazyListState,
    lang: String,
    messages: SnapshotStateList<SMsg>,
    statusState: MutableState<String>,
    scope: CoroutineScope,
    model: AppViewModel,
    draftState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // imePadding comes after the scaffold padding, so the column shrinks when the keyboard opens
    // and the input row stays visible above it.
    Column(
        Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .imePadding(),
    ) {
        // Message list
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The list's LazyListScope is passed explicitly as this, together with
            // statusState.
            supportChatLazyContent(messages, lang, statusState)
        }
        // Input bar
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The placeholder passes lang with Kazakh, Russian and English texts to L. The field
            // grows to at most four lines, and longer drafts scroll inside it.
            OutlinedTextField(
                value = readDraft(draftState),
                onValueChange = { setDraft(draftState, it) },
                modifier = Modifier.weight(1f),
                placeholder = {
                    Text(L(lang,
                        "Хабарлама жазыңыз…",
                        "Напишите сообщение…",
                        "Type a message…"))
                },
                shape = RoundedCornerShape(24.dp),
                maxLines = 4,
            )
            // Sending needs non-blank text and no send in flight, so a draft of only spaces, or a
            // second tap during a send, does nothing.
            val canSend = readDraft(draftState).isNotBlank() && !isSending(sendingState)
            // The background depends only on draft blankness, so during a send with text present
            // the button stays blue but is disabled.
            IconButton(
                onClick = { supportChatSend(messages, scope, draftState, sendingState, model, statusState) },
                enabled = canSend,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (readDraft(draftState).isNotBlank()) pddBlue else cardColor()),
            ) {
                // The tint follows the same blankness test as the background: white on blue, muted
                // otherwise.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    null,
                    tint = if (readDraft(draftState).isNotBlank()) Color.White else mutedColor(),
                )
            }
        }
    }
}
