package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialNotification
import com.solvovel.app.data.displayDate
import com.solvovel.app.ui.theme.pddBlue
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one notification row per lazy-list index; items is read for display, while itemsState
 * and loadingState go only to the friend-request action.
 */
private class NotificationItemContent(
    private val items: List<SocialNotification>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val lang: String,
    private val itemsState: SnapshotStateList<SocialNotification>,
    private val loadingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val notification = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)
        ) {
            PresenceAvatar(notification.actor.avatarUrl, notification.actor.online)
            // Weight 1f gives the text column all leftover width, keeping the button or icon at
            // the row's end.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text(text = notificationMessage(lang, notification))
                val text = displayDate(notification.createdAt)
                Text(text = text, color = mutedColor(), fontSize = 11.sp)
            }
            // Exact string match: any other type, including unknown ones, gets the chat icon
            // instead of a button.
            if (notification.type == "friend_request") {
                // Keyed on notification so a row reused for another notification gets a fresh
                // action.
                val onClick = remember(scope, vm, notification) { FriendRequestAction(scope, vm, notification, itemsState, loadingState) }
                Button(onClick = onClick, colors = ButtonDefaults.buttonColors(), content = FriendRequestButtonContent(lang))
            } else {
                // Decorative icon; a null description keeps it out of accessibility announcements.
                Icon(
                    imageVector = Icons.Filled.ChatBubbleOutline,
                    contentDescription = null,
                    tint = pddBlue
                )
            }
        }
        // Drawn after every row, the last one included.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline
        )
    }
}
