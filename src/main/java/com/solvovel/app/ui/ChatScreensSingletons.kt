package com.solvovel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed

// Capture-free composable lambdas of the chat screens (ChatsScreen, ConversationScreen and
// RoomScreens), created once and shared.
object ChatScreensSingletons {
    /**
     * Every icon here passes contentDescription = null, so it is decorative and accessibility
     * services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null
    ) }

    /**
     * A fixed pddRed tint overrides the default content color for this close icon.
     */
    internal val declineIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        tint = pddRed
    ) }

    /**
     * Full width with centred alignment keeps the spinner horizontally centred in the list. The 32
     * dp vertical padding makes the loading row the spinner's height plus 64 dp.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }

    internal val hideChatIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        tint = pddRed
    ) }

    /**
     * This matches the earlier Search icon but is a separate instance with its own key. The two
     * are not merged, so each call site keeps its own group.
     */
    internal val secondSearchIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null
    ) }

    internal val replyIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Filled.Reply,
        contentDescription = null
    ) }

    internal val copyIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.ContentCopy,
        contentDescription = null
    ) }

    /**
     * This repeats the red Delete icon above, but it has a distinct key and instance.
     */
    internal val deleteMessageIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        tint = pddRed
    ) }

    internal val sendIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        tint = pddBlue
    ) }
}
