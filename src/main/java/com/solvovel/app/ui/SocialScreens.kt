/*
 * Saved posts, the user search and another user's public profile (with friend request, message,
 * block and report).
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.PlateInfo
import com.solvovel.app.data.Profile
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.blockedUsers
import com.solvovel.app.data.pinnedPlate
import com.solvovel.app.data.publicProfile
import com.solvovel.app.data.savedPosts
import com.solvovel.app.data.searchUsers
import com.solvovel.app.data.userPosts
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SavedScreen(vm: AppViewModel) {
    val lang = vm.language
    val posts = remember { mutableStateListOf<SocialPost>() }
    val loading = remember { mutableStateOf(true) }
    val reload = remember { SavedLoadAction(vm, posts, loading) }
    // Keyed on Unit, so the load runs once when the screen enters composition; later loads come
    // only through Refreshable.
    LaunchedEffect(Unit) { reload() }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(L(lang, "Сақталғандар", "Сохранённые", "Saved"), onBack = { vm.pop() })
        // loading is checked first, so the spinner covers the screen until the first load ends,
        // even if posts already holds items.
        when {
            loading.value -> CenterLoading()
            posts.isEmpty() -> Refreshable(reload) { EmptyState(Icons.Filled.Bookmark, tr("no_posts", lang)) }
            else -> Refreshable(reload) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Copying the state list gives the key lambda and the item content the same
                    // fixed list to index for this pass.
                    val list = posts.toList()
                    items(list.size, key = { list[it].id }) { PostListItem(list, vm, posts)(this, it) }
                }
            }
        }
    }
}

/**
 * Replaces the list only when the request succeeds, so a failed reload keeps the posts already
 * shown and only reports the error. loading is set to false on both paths and is never set back to
 * true here, so the spinner appears only for the first load.
 */
internal suspend fun savedScreenLoad(vm: AppViewModel, posts: SnapshotStateList<SocialPost>, loading: MutableState<Boolean>) {
    runCatching { vm.api.savedPosts() }.onSuccess { posts.clear(); posts.addAll(it) }.onFailure { vm.reportError(it) }
    loading.value = false
}

@Composable
fun SearchScreen(vm: AppViewModel) {
    val lang = vm.language
    var query by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf<SearchPhase?>(null) }
    val results = remember { mutableStateListOf<SocialUser>() }
    // Keyed on query, so each keystroke cancels the running effect and starts a new one. The
    // delay(300) below therefore acts as a debounce: if "a" then "ab" are typed within 300ms, only
    // "ab" is sent.
    LaunchedEffect(query) {
        // Results are cleared at once on every change, so stale matches never show beside the new
        // query's spinner.
        results.clear()
        // A blank query sets phase to null; the when below then falls to its else branch and shows
        // an empty list.
        if (query.isBlank()) { phase = null; return@LaunchedEffect }
        phase = SearchPhase.Searching
        delay(300)
        // The trimmed text is sent. A success adds the users first, and fold then picks Nobody for
        // an empty result and Found otherwise. A failure reports the error and gives Failed, which
        // also falls to the else branch and shows the results list, already emptied.
        phase = runCatching { vm.api.searchUsers(query.trim()) }
            .onSuccess { results.addAll(it) }
            .fold({ if (it.isEmpty()) SearchPhase.Nobody else SearchPhase.Found }, { vm.reportError(it); SearchPhase.Failed })
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(tr("find_user", lang), onBack = { vm.pop() })
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), placeholder = { Text(tr("find_user", lang)) }, singleLine = true, shape = RoundedCornerShape(14.dp))
        when (phase) {
            SearchPhase.Searching -> CenterLoading()
            SearchPhase.Nobody -> EmptyText(L(lang, "Ешкім табылмады", "Никого не найдено", "Nobody found"))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val list = results.toList()
                items(list.size, key = { list[it].id }) { SearchItemContent(list, vm)(this, it) }
            }
        }
    }
}

/** Opens the public profile of a found user. */
internal class SearchUserAction(private val vm: AppViewModel, private val user: SocialUser) : () -> Unit {
    /**
     * Each found user gets their own action, which pushes that user's profile route by id.
     */
    override fun invoke() = vm.push(Route.UserProfile(user.id))
}

@Composable
fun PublicProfileScreen(vm: AppViewModel, userId: Int) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<Profile?>(null) }
    var missing by remember { mutableStateOf(false) }
    val posts = remember { mutableStateListOf<SocialPost>() }
    val blocked = remember { mutableStateOf(false) }
    val requested = remember { mutableStateOf(false) }
    val reportSent = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var pinned by remember { mutableStateOf<PlateInfo?>(null) }
    // If dashboard is null, the comparison is false, so the screen treats the profile as someone
    // else's.
    val me = userId == vm.dashboard?.userId
    LaunchedEffect(userId) {
        // The four requests run one after another. Only a failed profile request sets missing.
        // Failed posts or pinned-plate requests are ignored and leave the empty list or null.
        runCatching { vm.api.publicProfile(userId) }.onSuccess { profile = it }.onFailure { missing = true }
        runCatching { vm.api.userPosts(userId) }.onSuccess { posts.clear(); posts.addAll(it) }
        runCatching { vm.api.pinnedPlate(userId) }.onSuccess { pinned = it }
        // The blocked check runs only for other users. It scans the caller's whole block list, and
        // if that request fails it falls back to false.
        if (!me) blocked.value = runCatching { vm.api.blockedUsers().any { it.id == userId } }.getOrDefault(false)
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The title stays empty until the profile arrives.
        ScreenTopBar(profile?.let { "@${it.username}" } ?: "", onBack = { vm.pop() }) {
            // The block/report menu appears only on other users' profiles and only once the
            // profile has loaded.
            if (!me && profile != null) Box {
                IconButton(onClick = { menu = true }, Modifier.semantics { contentDescription = L(lang, "Тағы", "Ещё", "More") }, content = FeedScreenSingletons.feedMoreIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(if (blocked.value) L(lang, "Бұғаттан шығару", "Разблокировать", "Unblock") else L(lang, "Бұғаттау", "Заблокировать", "Block")) },
                        onClick = { menu = false; scope.launch { toggleBlockUser(vm, userId, blocked) } },
                    )
                    // Once reportSent becomes true, this item is disabled, so the report can't be
                    // sent twice from this screen.
                    DropdownMenuItem(
                        text = { Text(L(lang, "Шағымдану", "Пожаловаться", "Report"), color = pddRed) }, leadingIcon = FeedScreenSingletons.feedFlagIcon,
                        enabled = !reportSent.value, onClick = { menu = false; scope.launch { reportUserContent(vm, userId, reportSent) } },
                    )
                }
            }
        }
        // Copied into a local val so the branches below can use the profile as non-null; the
        // delegated var can't be smart-cast.
        val p = profile
        when {
            // missing is checked before p == null because a failed profile request leaves profile
            // null. Without this order the spinner would never end.
            missing -> EmptyText(L(lang, "Пайдаланушы табылмады", "Пользователь не найден", "User not found"))
            p == null -> CenterLoading()
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PresenceAvatar(p.avatarUrl, p.online, 88.dp)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(p.toSocialUser().displayName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            if (p.toSocialUser().showsBadge) VerifiedBadge()
                        }
                        Text("@${p.username}", color = mutedColor())
                        ProfilePlateButton(vm, userId, pinned, own = me)
                        if (p.bio.isNotBlank()) Text(p.bio, textAlign = TextAlign.Center)
                        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            Counter("${p.friendsCount}", tr("friends", lang))
                            Counter("${p.likesCount}", L(lang, "Лайктар", "Лайки", "Likes"))
                            // The points, level and rank counter is left out entirely when the
                            // user hides their rating.
                            if (!p.ratingHidden) Counter("${p.points}", "PP · ${p.level} lvl · #${p.rank}")
                        }
                        if (reportSent.value) Text(L(lang, "Шағым жіберілді", "Жалоба отправлена", "Report sent"), color = mutedColor(), fontSize = 13.sp)
                        if (!me) {
                            // isFriend != true treats a null value as not a friend, so the add
                            // button shows unless friendship is confirmed or the user is blocked.
                            if (p.isFriend != true && !blocked.value) {
                                // After a request is sent, the button gives way to a text for the
                                // rest of this screen's life.
                                if (requested.value) Text(L(lang, "Сұраныс жіберілді", "Запрос отправлен", "Request sent"), color = mutedColor())
                                else PrimaryButton(L(lang, "Дос қосу", "Добавить в друзья", "Add friend"), { scope.launch { sendFriendRequest(vm, userId, requested) } }, Icons.Filled.PersonAdd)
                            }
                            // A blocked user gets an unblock button in place of the message
                            // button, so the two never show together.
                            if (blocked.value) SecondaryButton(L(lang, "Бұғаттан шығару", "Разблокировать", "Unblock"), { scope.launch { toggleBlockUser(vm, userId, blocked) } }, Icons.Filled.Block)
                            else SecondaryButton(L(lang, "Хабар жазу", "Написать", "Message"), { vm.push(Route.Conversation(p.toSocialUser())) }, Icons.AutoMirrored.Filled.Chat)
                        }
                    }
                }
                // The post rows follow the header item in the same LazyColumn, keyed by post id
                // from a fixed copy of the list.
                val list = posts.toList()
                items(list.size, key = { list[it].id }) { PostListItem(list, vm, posts)(this, it) }
                // The empty-posts text is added as one extra item under the header, so the profile
                // details stay visible.
                if (list.isEmpty()) item { EmptyText(tr("no_posts", lang)) }
            }
        }
    }
}

@Composable
private fun Counter(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurface)
        Text(label, color = mutedColor(), fontSize = 12.sp)
    }
}
