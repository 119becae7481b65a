/*
 * Builds the chats tab as one lazy list fed by five snapshot lists remembered in composition:
 * search results, message requests, friend requests, friends and chats. One effect, keyed on a
 * loaded flag, fetches contacts, message requests and the chat list and then swaps them in.
 * Accepting, declining and hiding each clear that flag, which triggers a full refetch. A second
 * effect, keyed on the query, waits while the user types and then searches users. The smaller
 * classes and extension functions supply row callbacks, button content and friend-request calls
 * that return a success flag with the server's message.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.ChatListItem
import com.solvovel.app.data.MessageRequest
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.chatList
import com.solvovel.app.data.contacts
import com.solvovel.app.data.friendRequest
import com.solvovel.app.data.hideChat
import com.solvovel.app.data.messageRequests
import com.solvovel.app.data.relativeTime
import com.solvovel.app.data.respondFriend
import com.solvovel.app.data.searchUsers
import com.solvovel.app.ui.theme.PddRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The chats tab: user search, news, message and friend requests, friends and the chat list. */
@Composable
fun ChatsScreen(vm: AppViewModel) {
    val lang = vm.language
    // When chats are switched off remotely, the tab shows only the empty text and returns before
    // any state or effect is created.
    if (!RemoteFlags.chatsEnabled) return EmptyText()
    val scope = rememberCoroutineScope()
    val chats = remember { mutableStateListOf<ChatListItem>() }
    val messageRequests = remember { mutableStateListOf<MessageRequest>() }
    val requests = remember { mutableStateListOf<SocialUser>() }
    val friends = remember { mutableStateListOf<SocialUser>() }
    val results = remember { mutableStateListOf<SocialUser>() }
    var query by remember { mutableStateOf("") }
    // Set to false by any change that needs all lists fetched again.
    val loaded = remember { mutableStateOf(false) }
    // Keyed on the flag, so setting it to false restarts the effect and refetches. Setting it back
    // to true restarts the effect too, but the early return ends that run at once.
    LaunchedEffect(loaded.value) {
        if (loaded.value) return@LaunchedEffect
        // All three requests must succeed before any list is touched, so a failure in one leaves
        // every list as it was. The flag is set to true either way, which removes the spinner.
        runCatching {
            val contacts = vm.api.contacts()
            val msgRequests = vm.api.messageRequests()
            val list = vm.api.chatList()
            requests.clear(); requests.addAll(contacts.requests)
            friends.clear(); friends.addAll(contacts.friends)
            messageRequests.clear(); messageRequests.addAll(msgRequests)
            chats.clear(); chats.addAll(list)
        }.onFailure(vm::reportError)
        loaded.value = true
    }
    // Each change of the query cancels the previous run, so the 300 ms delay works as a debounce:
    // only a query left unchanged for 300 ms reaches the server. A blank query clears the results
    // without any request.
    LaunchedEffect(query) {
        if (query.isBlank()) { results.clear(); return@LaunchedEffect }
        delay(300)
        runCatching { vm.api.searchUsers(query.trim()) }.onSuccess { results.clear(); results.addAll(it) }.onFailure(vm::reportError)
    }
    LazyScreen {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(tr("find_user", lang)) },
                leadingIcon = ChatScreensSingletons.chatSearchIcon, singleLine = true, shape = RoundedCornerShape(24.dp))
        }
        // Search results come first, right under the field. Their keys, content types and row
        // content come from helper objects that read the results list by index.
        items(results.size, key = SearchResultKey({ it.id }, results), contentType = SearchResultContentType(SearchResultDefaultContentType, results)) {
            SearchResultItem(results, scope, vm, requests, friends, messageRequests, loaded, lang)(this, it)
        }
        if (RemoteFlags.on("news_enabled")) item {
            ListRowCard(onClick = { vm.push(Route.News) }, Modifier.padding(vertical = 8.dp)) {
                Icon(Icons.Filled.Campaign, null)
                Text(L(lang, "Жаңалықтар", "Новости", "News"), fontWeight = FontWeight.Bold)
            }
        }
        // The heading appears when either kind of request exists. Message requests are listed
        // first, then friend requests.
        if (messageRequests.isNotEmpty() || requests.isNotEmpty()) item { SectionTitle(tr("requests", lang)) }
        items(messageRequests.size, contentType = ChatItemContentType) { ChatItemContent(messageRequests, vm)(this, it) }
        // Each key is prefixed with its list's name, so the same user id in another section still
        // gets a distinct key. Keys must be unique across the whole lazy list.
        items(requests.size, key = { "request-${requests[it].id}" }) {
            val user = requests[it]
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PresenceAvatar(user.avatarUrl, user.online)
                Text(user.displayName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Both buttons mark the lists stale after the call, even when it failed, so the
                // tab refetches and shows the server's current state.
                Button(onClick = { scope.launch { runCatching { vm.api.respondFriend(user.id, true) }.onFailure(vm::reportError); loaded.value = false } }) { Text(tr("accept", lang)) }
                IconButton(onClick = { scope.launch { runCatching { vm.api.respondFriend(user.id, false) }.onFailure(vm::reportError); loaded.value = false } }, content = ChatScreensSingletons.declineIcon)
            }
        }
        // The key joins kind and id, so two chats of different kinds with the same id still get
        // distinct keys. Hiding a chat triggers a refetch through onHidden.
        items(chats.size, key = { "${chats[it].kind}-${chats[it].id}" }) { ChatListRow(vm, chats[it]) { loaded.value = false } }
        item { SectionTitle(tr("friends", lang)) }
        items(friends.size, key = { "friend-${friends[it].id}" }) { val user = friends[it]; UserRow(user) { vm.push(Route.Conversation(user)) } }
        // While loading, the spinner row takes the place of the no-friends text. That text
        // therefore shows only after a finished load that returned no friends.
        if (!loaded.value) item(content = ChatScreensSingletons.loadingItem)
        else if (friends.isEmpty()) item { EmptyText(tr("no_friends", lang)) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 16.dp, bottom = 4.dp), fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

/** One chat-list row: a tap opens the room or the conversation, the red bin hides the chat. */
@Composable
private fun ChatListRow(vm: AppViewModel, item: ChatListItem, onHidden: () -> Unit) {
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().clickable { (item.room?.let { Route.Room(it) } ?: item.user?.let { Route.Conversation(it) })?.let(vm::push) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(item.avatarUrl, 48.dp)
        Column(Modifier.weight(1f)) {
            Text(item.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty timestamp hides the time line.
            if (item.lastAt.isNotEmpty()) Text(relativeTime(item.lastAt, vm.language), color = mutedColor(), fontSize = 13.sp)
        }
        // The badge appears only when there are unread messages, and the count is capped at 99, so
        // 150 unread shows as 99.
        if (item.unreadCount > 0) Box(Modifier.defaultMinSize24().clip(CircleShape).background(PddRed), contentAlignment = Alignment.Center) {
            Text("${minOf(item.unreadCount, 99)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
        }
        // Only a successful hide calls onHidden. A failure is reported, and the row stays.
        IconButton(onClick = { scope.launch { runCatching { vm.api.hideChat(item.kind, item.id) }.onSuccess { onHidden() }.onFailure(vm::reportError) } }, content = ChatScreensSingletons.hideChatIcon)
    }
}

/**
 * A 24 dp minimum on both axes keeps a one-digit badge circular, while longer text widens it into
 * a pill.
 */
internal fun Modifier.defaultMinSize24() = defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)

/** Opens the conversation of a message request, with the friend prompt. */
internal class OpenChatAction(private val vm: AppViewModel, private val request: MessageRequest) : () -> Unit {
    // Sets friendPrompt, unlike the plain conversation route that friend rows and chat rows push.
    override fun invoke() = vm.push(Route.Conversation(request.user, friendPrompt = true))
}

/** The add-friend button's label in a search row. */
class AddFriendButtonLabel(private val lang: String) {
    @Composable
    operator fun invoke() = Text(L(lang, "Қосу", "Добавить", "Add"))
}

/** The message button's icon in a search row. */
class MessageButtonIcon {
    @Composable
    operator fun invoke() = Icon(Icons.AutoMirrored.Filled.Chat, null)
}

/** (true, null) when the request went through, else (false, the server's text). */
internal suspend fun AppViewModel.sendFriendRequest(userId: Int): Pair<Boolean, String?> =
    runCatching { api.friendRequest(userId) }.fold({ true to null }, { false to it.message })

/**
 * Has the same shape as sendFriendRequest: accepts the request and maps any exception to false
 * with its message, which may itself be null.
 */
internal suspend fun AppViewModel.acceptFriendRequest(userId: Int): Pair<Boolean, String?> =
    runCatching { api.respondFriend(userId, true) }.fold({ true to null }, { false to it.message })

/**
 * Fetches all contacts and keeps only the friends. Unlike the two helpers above, it lets
 * exceptions reach the caller.
 */
internal suspend fun AppViewModel.listFriends(): List<SocialUser> = api.contacts().friends
