/*
 * Draws one row of a social notifications list inside a lazy list: the actor's avatar with a
 * coloured type badge, a text column, an Accept button for friend requests only, and a delete
 * icon, then a divider. The class holds the view model, coroutine scope, language code, a snapshot
 * list and a loading flag for every row it draws. Rows read their data from the plain items list
 * by index. The accept and delete actions get the snapshot list instead, so their changes reach
 * the state Compose observes. Tapping anywhere else on the row opens the notification's action.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.data.SocialNotification
import com.solvovel.app.data.displayDate

import kotlinx.coroutines.CoroutineScope

class NotificationsItemContent(
    private val items: List<SocialNotification>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val lang: String,
    private val mutableItems: SnapshotStateList<SocialNotification>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    openNotification(vm, scope, item)
                }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box {
                PresenceAvatar(item.actor.avatarUrl, item.actor.online)
                // The badge is a 21dp circle pinned to the avatar's bottom-end corner. Its fill
                // comes from notificationIconColor(item), and it holds a 12dp white icon from
                // notificationIcon(item).
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(21.dp)
                        .clip(CircleShape)
                        .background(notificationIconColor(item)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = notificationIcon(item),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A bold title is shown only when type is "broadcast" and the title is non-empty,
                // so a "friend_request" item that has a title shows none.
                item.title.takeIf { item.type == "broadcast" && !it.isNullOrEmpty() }?.let { broadcastTitle ->
                    Text(broadcastTitle, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Text(notificationMessage(lang, item))
                // Secondary text is dropped when it is null or empty, and always for
                // "friend_request" and "post_like" items. Broadcasts show up to 10 lines, and
                // every other type shows 2 before the ellipsis.
                item.text?.takeIf {
                    it.isNotEmpty() && item.type != "friend_request" && item.type != "post_like"
                }?.let { itemText ->
                    Text(
                        itemText,
                        color = mutedColor(),
                        fontSize = 13.sp,
                        maxLines = if (item.type == "broadcast") 10 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(displayDate(item.createdAt), color = mutedColor(), fontSize = 11.sp)
            }
            // Only friend requests get this button. The accept action receives the snapshot list
            // and the loading flag, so it can change the rows and the progress state together.
            if (item.type == "friend_request") {
                Button(
                    onClick = {
                        acceptFriendRequestAction(
                            vm = vm,
                            scope = scope,
                            item = item,
                            items = mutableItems,
                            loading = loading,
                        )
                    },
                ) {
                    Text(tr("accept", lang))
                }
            }
            Icon(
                Icons.Filled.Close,
                contentDescription = L(lang, "Өшіру", "Удалить", "Delete"),
                modifier = Modifier
                    .size(22.dp)
                    .clickable {
                        // Unlike accept, delete receives only the snapshot list and not the
                        // loading flag.
                        removeNotification(mutableItems, scope, vm, item)
                    },
                tint = mutedColor(),
            )
        }
        // The divider follows every row, including the last one in the list.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
    }
}
