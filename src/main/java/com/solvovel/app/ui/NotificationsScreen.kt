/*
 * Shows the user's social notifications as a list that reloads every ten seconds while on screen,
 * with pull-to-refresh, removal of single items and clearing of all items. NotificationsScreen
 * owns the list and the loading flag as remembered state and passes them down to NotificationsItemContent
 * and loadNotifications, so every read and write goes through one SnapshotStateList. Each
 * successful load replaces the whole list with the server's copy, so a local removal lasts only if
 * the server no longer returns that item. Tapping a row routes by notification type: message
 * requests open a conversation, and post-related types fetch the post and then open its comments.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.SocialNotification
import com.solvovel.app.data.clearNotifications
import com.solvovel.app.data.deleteNotification
import com.solvovel.app.data.notifications
import com.solvovel.app.data.post
import com.solvovel.app.data.respondFriend
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(vm: AppViewModel) {
    val language = vm.language
    val scope = rememberCoroutineScope()
    // Held here rather than in the view model, so the list starts empty and the loading flag
    // starts true each time the screen enters composition.
    val notifications = remember { mutableStateListOf<SocialNotification>() }
    // Starts true so the first frame shows the spinner rather than the empty state.
    // loadNotifications sets it false after the first attempt, and nothing sets it back to true.
    val loading = remember { mutableStateOf(true) }
    val clearDialog = remember { mutableStateOf(false) }

    // Poll for new notifications every 10 seconds while the screen is shown
    LaunchedEffect(Unit) {
        // Runs once per entry into the screen, before the first load, not on every poll.
        vm.markNotificationsSeen()
        // The loop ends when the effect's coroutine is cancelled as the screen leaves composition;
        // delay also throws on cancellation.
        while (isActive) {
            loadNotifications(vm, notifications, loading)
            delay(10_000)
        }
    }

    val clearAllText = L(language, "Барлығын тазалау", "Очистить все", "Clear all")

    Scaffold(
        topBar = {
            ScreenTopBar(
                title = L(language, "Хабарландырулар", "Уведомления", "Notifications"),
                onBack = { vm.pop() }
            ) {
                // Hides the action when there is nothing to clear, including during the first load
                // because the list starts empty.
                if (notifications.isNotEmpty()) {
                    TextButton(onClick = { clearDialog.value = true }) {
                        Text(clearAllText)
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The order of these checks matters: during loading the list is still empty, so
            // checking emptiness first would flash the empty state.
            when {
                loading.value -> CenterLoading()
                notifications.isEmpty() -> EmptyState(
                    Icons.Filled.NotificationsOff,
                    L(language, "Әзірге хабарландыру жоқ", "Уведомлений пока нет", "No notifications yet")
                )

                else -> Refreshable(onRefresh = { loadNotifications(vm, notifications, loading) }) {
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                        // Items are keyed by id, so ids must be unique among the shown
                        // notifications or LazyColumn rejects the duplicate keys.
                        val list = notifications.toList()
                        val row = NotificationsItemContent(list, vm, scope, language, notifications, loading)
                        items(list.size, key = { list[it].id }) { with(row) { invoke(it) } }
                    }
                }
            }
        }
    }

    // The list is cleared locally before the server call is launched, so the screen empties at
    // once. The next poll replaces the list with whatever the server then returns.
    if (clearDialog.value) {
        AlertDialog(
            onDismissRequest = { clearDialog.value = false },
            title = { Text(clearAllText) },
            confirmButton = {
                TextButton(onClick = {
                    clearDialog.value = false
                    notifications.clear()
                    scope.launch { clearAll(vm) }
                }) { Text(clearAllText, color = pddRed) }
            },
            dismissButton = {
                TextButton(onClick = { clearDialog.value = false }) {
                    Text(tr("cancel", language))
                }
            }
        )
    }
}

/**
 * Shared by the polling loop and pull-to-refresh. On success it clears and refills the same list
 * instance, so the items holding it keep observing it. On failure it reports only when nothing is
 * shown, so a failed background poll over an existing list stays silent instead of raising an
 * error every ten seconds.
 */
internal suspend fun loadNotifications(
    model: AppViewModel,
    notifications: SnapshotStateList<SocialNotification>,
    loading: MutableState<Boolean>
) {
    runCatching { model.api.notifications() }
        .onSuccess {
            notifications.clear()
            notifications.addAll(it)
        }
        .onFailure { if (notifications.isEmpty()) model.reportError(it) }
    // Runs after either outcome, so a failed first load ends on the empty state rather than on a
    // stuck spinner.
    loading.value = false
}

internal fun notificationMessage(language: String, item: SocialNotification): String {
    // The message text uses the username, while the row title above it shows publicName. The else
    // branch covers "comment" and any unrecognised type.
    val actor = item.actor.username
    return when (item.type) {
        "broadcast" -> L(language, "Әкімшіліктен хабарландыру", "Объявление администрации", "Announcement from the team")
        "comment_reply" -> L(language, "$actor пікіріңізге жауап берді", "$actor ответил на ваш комментарий", "$actor replied to your comment")
        "friend_request" -> L(language, "$actor дос болуға сұраныс жіберді", "$actor отправил запрос в друзья", "$actor sent you a friend request")
        "message_request" -> L(language, "$actor сізге жазғысы келеді", "$actor хочет вам написать", "$actor wants to message you")
        "post_like" -> {
            // For likes, text carries the number of other likers as a decimal string. "3" gives
            // "alice and 3 others liked your post"; null, "abc" or "0" fall back to the
            // single-liker phrasing.
            val count = item.text?.toIntOrNull() ?: 0
            if (count > 0) {
                L(language, "$actor және тағы $count адам постыңызды ұнатты", "$actor и ещё $count оценили ваш пост", "$actor and $count others liked your post")
            } else {
                L(language, "$actor постыңызға лайк басты", "$actor поставил лайк вашему посту", "$actor liked your post")
            }
        }
        else -> L(language, "$actor комментарий қалдырды", "$actor оставил комментарий", "$actor commented on your post")
    }
}

/**
 * friend_request and any unknown type fall to the person-add icon.
 */
internal fun notificationIcon(item: SocialNotification): ImageVector = when (item.type) {
    "broadcast" -> Icons.Filled.Campaign
    "comment" -> Icons.Filled.ChatBubble
    "comment_reply" -> Icons.AutoMirrored.Filled.Reply
    "post_like" -> Icons.Filled.Favorite
    "message_request" -> Icons.Filled.Email
    else -> Icons.Filled.PersonAdd
}

/**
 * Types without a colour of their own, including comment and friend_request, use the app's blue.
 */
internal fun notificationIconColor(item: SocialNotification): Color = when (item.type) {
    "broadcast" -> Color(0xFFFF9500)
    "post_like" -> Color(0xFFFF3B30)
    "message_request" -> Color(0xFF34C759)
    else -> pddBlue
}

internal fun openNotification(
    model: AppViewModel,
    scope: CoroutineScope,
    item: SocialNotification
) {
    // Only the three post-related types continue past this when. Message requests navigate
    // straight to a conversation with the actor, and every other type does nothing on tap.
    when (item.type) {
        "comment", "comment_reply", "post_like" -> {}
        "message_request" -> {
            model.push(Route.Conversation(item.actor, true))
            return
        }
        else -> return
    }
    // A post-related notification without a postId does nothing when tapped.
    val postId = item.postId ?: return
    // Runs in the screen's scope, so leaving the screen cancels the fetch and no navigation
    // follows.
    scope.launch {
        runCatching { model.api.post(postId) }
            .onSuccess { model.push(Route.Comments(it)) }
            .onFailure { model.reportError(it) }
    }
}

internal fun removeNotification(
    notifications: SnapshotStateList<SocialNotification>,
    scope: CoroutineScope,
    model: AppViewModel,
    item: SocialNotification
) {
    // Removed locally first so the row disappears at once. runCatching swallows a failed delete,
    // and in that case the item reappears on the next poll.
    notifications.remove(item)
    scope.launch { runCatching { model.api.deleteNotification(item.id) } }
}

/** Removes all of the user's notifications on the server; a failure stays quiet (the next poll shows them again). */
internal suspend fun clearAll(vm: AppViewModel) { runCatching { vm.api.clearNotifications() } }

/** Accepts the friend request a notification carries, then reloads the list from the server. */
internal fun acceptFriendRequestAction(
    vm: AppViewModel,
    scope: CoroutineScope,
    item: SocialNotification,
    items: SnapshotStateList<SocialNotification>,
    loading: MutableState<Boolean>
) {
    scope.launch {
        runCatching { vm.api.respondFriend(item.actor.id, true) }.onFailure { vm.reportError(it) }
        loadNotifications(vm, items, loading)
    }
}
