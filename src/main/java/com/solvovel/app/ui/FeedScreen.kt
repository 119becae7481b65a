/*
 * The angime tab: the feed of posts with its header (search, notifications bell, side menu), the
 * post card every post list draws, and the dialog that sends a post's link to friends.
 */
package com.solvovel.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.cachedFeed
import com.solvovel.app.data.contacts
import com.solvovel.app.data.feedAndCache
import com.solvovel.app.data.relativeTime
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the feed tab: a header row, then a spinner, an empty state or the post list, with a
 * floating new-post button drawn over them. The posts live in vm.feedPosts, so they outlast this
 * screen. loading starts as the inverse of vm.feedLoaded, which remember reads only on first
 * composition, so a return to the tab after a finished load shows the list straight away.
 */
@Composable
fun FeedScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val loading = remember { mutableStateOf(!vm.feedLoaded) }
    val cacheDir = vm.getApplication<Application>().cacheDir
    // SideEffect runs after each successful composition, so HeaderBell.vm tracks the latest view
    // model. On the very first frame it may still be unset, which is why the badge read below
    // falls back to 0.
    SideEffect { HeaderBell.vm = vm }
    // Keyed on Unit, so it runs once each time the screen enters composition. Cached posts are
    // added only to an empty list, so they never overwrite posts already held in vm.
    LaunchedEffect(Unit) {
        // The last stored feed shows at once; the server's copy replaces it when it arrives.
        if (vm.feedPosts.isEmpty()) vm.feedPosts.addAll(cachedFeed(cacheDir))
        // Skipped once a load has set vm.feedLoaded, so switching back to the tab does not fetch
        // again; the pull-to-refresh below still does.
        if (!vm.feedLoaded) feedScreenLoad(vm, vm.feedPosts, loading)
    }
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the logo and title scrolls the list back to the top; it runs in scope
                // because scrolling suspends.
                Row(Modifier.weight(1f).clickable { scope.launch { feedScrollToTop(listState) } }, verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletons.headerLogo()
                    Text("angime", Modifier.padding(start = 10.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = { vm.push(Route.Search) }) { Icon(Icons.Filled.Search, tr("find_user", lang)) }
                // Counts above 99 are capped in the text: 150 shows "99+", 7 shows "7", and 0
                // shows no badge at all.
                val badge = HeaderBell.vm?.notificationBadge ?: 0
                IconButton(onClick = { vm.push(Route.Notifications) }) {
                    BadgedBox(badge = { if (badge > 0) Badge { Text(if (badge > 99) "99+" else "$badge") } }) {
                        Icon(Icons.Filled.Notifications, L(lang, "Хабарландырулар", "Уведомления", "Notifications"))
                    }
                }
                SideMenuButton()
            }
            when {
                // The spinner appears only when there is nothing to show. If the cache filled the
                // list, the posts appear while the fetch is still running.
                loading.value && vm.feedPosts.isEmpty() -> CenterLoading()
                // The empty state is wrapped in Refreshable so a pull can retry the load.
                vm.feedPosts.isEmpty() -> Refreshable({ feedScreenLoad(vm, vm.feedPosts, loading) }) { EmptyState(Icons.Filled.Forum, tr("no_posts", lang)) }
                else -> Refreshable({ feedScreenLoad(vm, vm.feedPosts, loading) }) {
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // toList takes a copy, so the item lambdas index a list that cannot change
                        // during this layout pass. PostListItem gets both the copy and the live
                        // list.
                        val posts = vm.feedPosts.toList()
                        // By position, not by id: a reload that brings newer posts shows them at the top.
                        items(posts.size) { PostListItem(posts, vm, vm.feedPosts)(this, it) }
                        item(content = FeedScreenSingletons.feedSpacer)
                    }
                }
            }
        }
        // Placed last in the Box, so it is drawn over the list at the bottom-end corner.
        FloatingActionButton(onClick = { vm.push(Route.Composer) }, Modifier.align(Alignment.BottomEnd).padding(16.dp), containerColor = MaterialTheme.colorScheme.primary) {
            Icon(Icons.Filled.Add, tr("new_post", lang), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/** Fetches the feed (and stores it for the next start); a failure is shown only over an empty list. */
internal suspend fun loadFeed(vm: AppViewModel, posts: SnapshotStateList<SocialPost>, loading: MutableState<Boolean>) {
    // On success the list is replaced whole, not merged, and feedLoaded is set so FeedScreen will
    // not refetch on its own.
    runCatching { vm.api.feedAndCache(vm.getApplication<Application>().cacheDir) }
        .onSuccess { posts.clear(); posts.addAll(it); vm.feedLoaded = true }
        .onFailure { if (posts.isEmpty()) vm.reportError(it) }
    // Cleared after success and after failure alike, so FeedScreen's spinner always ends.
    loading.value = false
}

/** Runs block, trying again a few times after a failure; never throws and never reports. */
internal suspend fun quietRetry(block: suspend () -> Unit) {
    // There are three attempts, and a success returns from the whole function. After failures the
    // waits are 800, 1600 and 2400 ms; the last wait runs before giving up. CancellationException
    // is rethrown so a cancelled scope stops the retries.
    repeat(3) { attempt ->
        try { block(); return } catch (e: CancellationException) { throw e } catch (_: Exception) { delay(800L * (attempt + 1)) }
    }
}

/** The like toggle that PostCardRetry runs quietly. */
internal class PostCardRetryAction(private val vm: AppViewModel, private val post: SocialPost) : suspend () -> Unit {
    /**
     * Each invoke makes exactly one call to toggleLikeFromCard. Because the class is a suspend ()
     * -> Unit, an instance can be passed as the block of quietRetry.
     */
    override suspend fun invoke() = toggleLikeFromCard(vm, post)
}

/** The link a post is shared by; PostLinks.pattern opens it inside the app. */
internal fun postLink(post: SocialPost) = "https://pddtest.online/angime.php?post=${post.id}"

/** The Share and Copy link rows of a post's menu; each closes the menu first. */
@Composable
internal fun PostLinkMenuItems(post: SocialPost, lang: String, shareIcon: @Composable () -> Unit, copyIcon: @Composable () -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The menu is closed before the chooser starts. FLAG_ACTIVITY_NEW_TASK lets startActivity work
    // even when the context is not an Activity.
    DropdownMenuItem(text = { Text(L(lang, "Бөлісу", "Поделиться", "Share")) }, leadingIcon = shareIcon, onClick = {
        close()
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, postLink(post)), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    })
    // The link is copied as an AnnotatedString, the type the Compose clipboard manager takes.
    DropdownMenuItem(text = { Text(L(lang, "Сілтемені көшіру", "Копировать ссылку", "Copy link")) }, leadingIcon = copyIcon, onClick = {
        close(); clipboard.setText(AnnotatedString(postLink(post)))
    })
}

/**
 * Draws one post but never changes it: every edit leaves as a copy through onChange, and a
 * deletion leaves as the post id through onRemove. The caller's list therefore owns the state, and
 * the card redraws from whatever post it is given next.
 */
@Composable
fun PostCard(vm: AppViewModel, post: SocialPost, onChange: (SocialPost) -> Unit, onRemove: (Int) -> Unit) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // menu opens the overflow menu and sharing shows SharePostDialog. Both are local to this card.
    var menu by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    // True for the post's author and for any admin; it picks Delete over Report in the menu. With
    // no dashboard loaded both tests fail, so Report is shown.
    val mine = post.author.id == vm.dashboard?.userId || vm.dashboard?.isAdmin == true
    val openAuthor = { vm.push(Route.UserProfile(post.author.id)) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The avatar and the name column both open the author's profile.
            Box(Modifier.clickable(onClick = openAuthor)) { PresenceAvatar(post.author.avatarUrl, post.author.online, 40.dp) }
            Column(Modifier.weight(1f).clickable(onClick = openAuthor)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(post.author.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (post.author.showsBadge) VerifiedBadge(16.dp)
                }
                Text(relativeTime(post.createdAt, lang), color = mutedColor(), fontSize = 12.sp)
            }
            Box {
                // The description is set through semantics on the button, because the icon comes
                // from FeedScreenSingletons.
                IconButton(onClick = { menu = true }, Modifier.semantics { contentDescription = L(lang, "Тағы", "Ещё", "More") }, content = FeedScreenSingletons.feedMoreIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    PostLinkMenuItems(post, lang, FeedScreenSingletons.feedShareIcon, FeedScreenSingletons.feedCopyIcon) { menu = false }
                    DropdownMenuItem(text = { Text(L(lang, "Достарға жіберу", "Отправить друзьям", "Send to friends")) }, leadingIcon = FeedScreenSingletons.feedSendIcon, onClick = {
                        menu = false; sharing = true
                    })
                    // onRemove runs only after deletePostFromCard returns, so the card leaves the
                    // list only after that call.
                    if (mine) DropdownMenuItem(text = { Text(L(lang, "Өшіру", "Удалить", "Delete"), color = pddRed) }, leadingIcon = FeedScreenSingletons.feedDeleteIcon, onClick = {
                        menu = false
                        scope.launch { deletePostFromCard(vm, post); onRemove(post.id) }
                    })
                    else DropdownMenuItem(text = { Text(L(lang, "Шағымдану", "Пожаловаться", "Report"), color = pddRed) }, leadingIcon = FeedScreenSingletons.feedFlagIcon, onClick = {
                        menu = false
                        scope.launch { reportPostFromCard(vm, post) }
                    })
                }
            }
        }
        if (post.body.isNotBlank()) Text(linkified(post.body, pddBlue))
        if (post.imageUrls.isNotEmpty()) ImageStrip(post.imageUrls)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new state is computed from the current post. For example, not liked with 4 likes
            // becomes liked with 5, and liked with 0 would go to -1, which coerceAtLeast turns
            // back into 0. PostCardRetry gets the post from before the toggle.
            IconButton(onClick = {
                // The card shows the guess at once; the server call is retried quietly.
                onChange(post.copy(liked = !post.liked, likesCount = (post.likesCount + if (post.liked) -1 else 1).coerceAtLeast(0)))
                scope.launch(block = PostCardRetry(vm, post))
            }) {
                Icon(if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, L(lang, "Ұнату", "Нравится", "Like"), tint = if (post.liked) pddRed else MaterialTheme.colorScheme.onSurface)
            }
            Text("${post.likesCount}", fontSize = 14.sp)
            IconButton(onClick = { vm.push(Route.Comments(post)) }) { Icon(Icons.Filled.ChatBubbleOutline, tr("comments", lang)) }
            Text("${post.commentsCount}", fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // Same pattern as the like button, but with no counter to adjust.
            IconButton(onClick = {
                onChange(post.copy(saved = !post.saved))
                scope.launch(block = ToggleSaveRetry(vm, post))
            }) {
                Icon(if (post.saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, tr("save", lang), tint = if (post.saved) pddBlue else MaterialTheme.colorScheme.onSurface)
            }
        }
        // A preview of at most two lines; tapping it opens the same comments route as the comment
        // button.
        post.topComment?.let { c ->
            Text("${c.author.displayName}: ${c.body}", Modifier.clickable { vm.push(Route.Comments(post)) }, color = mutedColor(), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    // Drawn outside the card's Column. Closing the dialog resets sharing, which removes the
    // dialog.
    if (sharing) SharePostDialog(vm, post) { sharing = false }
}

/** Lists the user's friends to tick; Send posts the optional text and the post link to each. */
@Composable
fun SharePostDialog(vm: AppViewModel, post: SocialPost, onDismiss: () -> Unit) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // friends holds the loaded users, and selected holds the ticked user ids. Both live only as
    // long as the dialog.
    val friends = remember { mutableStateListOf<SocialUser>() }
    val selected = remember { mutableStateListOf<Int>() }
    var loaded by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // loaded is set after a failure as well, so the spinner ends. A failed load leaves friends
    // empty, and the dialog then shows the no-friends text.
    LaunchedEffect(Unit) {
        runCatching { vm.api.contacts().friends }.onSuccess { friends.addAll(it) }.onFailure { vm.reportError(it) }
        loaded = true
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L(lang, "Достарға жіберу", "Отправить друзьям", "Send to friends")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    !loaded -> CenterLoading()
                    friends.isEmpty() -> Text(tr("no_friends", lang), color = mutedColor())
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Typed as List<Any> for the key and content-type helpers; the key lambda
                        // casts back to SocialUser to key each row by id.
                        val list: List<Any> = friends.toList()
                        items(list.size, key = SharePostDialogItemKey({ (it as SocialUser).id }, list), contentType = { SharePostDialogItemTypeNull(list[it]) }) { SharePostDialogFriendRow(list, selected)(this, it) }
                    }
                }
                // Optional: the Send button is enabled by the selection alone, whatever the text
                // holds.
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text(tr("message_placeholder", lang)) })
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch(block = SharePostAction(selected, onDismiss, vm, text, postLink(post))) }, enabled = selected.isNotEmpty()) {
                Text(L(lang, "Жіберу", "Отправить", "Send"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("cancel", lang)) } },
    )
}
