/*
 * A post with its comments: the post on top (like, save, share, copy link, delete own, report),
 * the comments as a tree (replies under their parent, indented), and the box to write one.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialComment
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.addComment
import com.solvovel.app.data.comments
import com.solvovel.app.data.deleteComment
import com.solvovel.app.data.relativeTime
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A comment in the tree: depth 0 for a comment on the post, 1 and more for replies. */
data class CommentNode(val comment: SocialComment, val depth: Int) {
    /**
     * Any depth above 0 counts as a reply. CommentRow indents by this flag alone, so deeper
     * replies sit at the same indent as first-level ones.
     */
    fun isReply() = depth > 0
}

/** Each comment on the post followed by its replies (and theirs), in the server's order. */
fun commentTree(comments: List<SocialComment>): List<CommentNode> {
    // A parent id that is not among the loaded comments counts as no parent. An orphaned reply
    // therefore appears at the top level instead of being dropped.
    val ids = comments.map { it.id }.toSet()
    // groupBy keeps the input order inside each group, which is how the server's order survives in
    // the tree.
    val children = comments.groupBy { it.parentId?.takeIf { p -> p in ids } }
    // Depth-first: each comment, then the whole subtree of each child. For example, A, B with
    // parent A, and C with parent B give A at depth 0, B at 1 and C at 2.
    fun walk(c: SocialComment, depth: Int): List<CommentNode> = listOf(CommentNode(c, depth)) + children[c.id].orEmpty().flatMap { walk(it, depth + 1) }
    // Walks start only from comments left without a parent after the filter above.
    return children[null].orEmpty().flatMap { walk(it, 0) }
}

suspend fun AppViewModel.deleteComment(id: Int) = api.deleteComment(id)

@Composable
fun CommentsScreen(vm: AppViewModel, post: SocialPost) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // Keyed on post.id, so opening another post starts with an empty list. The text and the reply
    // target are not keyed and carry over.
    val items = remember(post.id) { mutableStateListOf<SocialComment>() }
    val text = remember { mutableStateOf("") }
    val replyTarget = remember { mutableStateOf<SocialComment?>(null) }
    val saved = remember(post.id) { mutableStateOf(post.saved) }
    // A local copy for the optimistic like: the like button edits this copy, while the rest of the
    // header reads post directly.
    var shown by remember(post.id) { mutableStateOf(post) }
    var menu by remember { mutableStateOf(false) }
    // Loads once per post. On failure the list stays empty and the error is reported.
    LaunchedEffect(post.id) {
        runCatching { vm.api.comments(post.id) }.onSuccess { items.clear(); items.addAll(it) }.onFailure { vm.reportError(it) }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        ScreenTopBar(tr("comments", lang), onBack = { vm.pop() }, showMenu = false) {
            Box {
                IconButton(onClick = { menu = true }, Modifier.semantics { contentDescription = L(lang, "Тағы", "Ещё", "More") }, content = FeedScreenSingletons.feedMoreIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    PostLinkMenuItems(post, lang, FeedScreenSingletons.commentShareIcon, FeedScreenSingletons.commentCopyIcon) { menu = false }
                    // Authors and admins get Delete, and everyone else gets Report. With no
                    // dashboard both checks are false, so Report shows.
                    if (post.author.id == vm.dashboard?.userId || vm.dashboard?.isAdmin == true) {
                        DropdownMenuItem(text = { Text(L(lang, "Өшіру", "Удалить", "Delete"), color = pddRed) }, leadingIcon = FeedScreenSingletons.commentDeleteIcon, onClick = {
                            menu = false; scope.launch { deletePostFromComments(vm, post) }
                        })
                    } else DropdownMenuItem(text = { Text(L(lang, "Шағымдану", "Пожаловаться", "Report"), color = pddRed) }, leadingIcon = FeedScreenSingletons.commentFlagIcon, onClick = {
                        menu = false; scope.launch { reportPostFromComments(vm, post) }
                    })
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.clickable { vm.push(Route.UserProfile(post.author.id)) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PresenceAvatar(post.author.avatarUrl, post.author.online, 40.dp)
                        Column {
                            Text(post.author.displayName, fontWeight = FontWeight.SemiBold)
                            Text(relativeTime(post.createdAt, lang), color = mutedColor(), fontSize = 12.sp)
                        }
                    }
                    if (post.body.isNotBlank()) Text(linkified(post.body, pddBlue))
                    if (post.imageUrls.isNotEmpty()) ImageStrip(post.imageUrls)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The toggle is optimistic: it flips liked and moves the count by one,
                        // never below 0. For example, liked with 1 like becomes unliked with 0.
                        // The request is then launched with PostCardRetry.
                        IconButton(onClick = {
                            shown = shown.copy(liked = !shown.liked, likesCount = (shown.likesCount + if (shown.liked) -1 else 1).coerceAtLeast(0))
                            scope.launch(block = PostCardRetry(vm, post))
                        }) { Icon(if (shown.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, L(lang, "Ұнату", "Нравится", "Like"), tint = if (shown.liked) pddRed else MaterialTheme.colorScheme.onSurface) }
                        Text("${shown.likesCount}", fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        // The flag flips before any request runs. The old value and the state both
                        // go to toggleSaveFromComments.
                        IconButton(onClick = {
                            val before = saved.value
                            saved.value = !before
                            scope.launch { toggleSaveFromComments(vm, post, before, saved) }
                        }) { Icon(if (saved.value) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, tr("save", lang), tint = if (saved.value) pddBlue else MaterialTheme.colorScheme.onSurface) }
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurface.copy(0.15f))
                }
            }
            // The tree is rebuilt from a copy of items on every composition, so any change to
            // items reorders and re-indents the rows. Keys by comment id let each row keep its
            // state across that.
            val nodes = commentTree(items.toList())
            val row = CommentItemContent(nodes, vm, scope, replyTarget, items)
            items(nodes.size, key = { nodes[it].comment.id }) { row(this, it) }
        }
        // The banner shows only while a reply target is set. Its close button clears the target,
        // so the next send becomes a top-level comment.
        replyTarget.value?.let { target ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${tr("replying_to", lang)}: ${target.author.displayName}", Modifier.weight(1f), color = mutedColor(), fontSize = 13.sp)
                IconButton(onClick = { replyTarget.value = null }) { Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = mutedColor()) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text(tr("comment_placeholder", lang)) }, maxLines = 4, shape = RoundedCornerShape(20.dp))
            // The button is disabled while the text is blank.
            IconButton(onClick = CommentsSendAction(scope, text, replyTarget, vm, post, items), Modifier.semantics { contentDescription = L(lang, "Жіберу", "Отправить", "Send") }, enabled = text.value.isNotBlank(), content = FeedScreenSingletons.feedSendIcon)
        }
    }
}

/** Sends the typed comment (as a reply when a target is set) and reloads the comments. */
internal fun CoroutineScope.send(textState: MutableState<String>, replyTargetState: MutableState<SocialComment?>, vm: AppViewModel, post: SocialPost, items: SnapshotStateList<SocialComment>) {
    // The text is trimmed first, so a whitespace-only message is dropped without any request, and
    // the trimmed text is what gets sent.
    val body = textState.value.trim()
    if (body.isEmpty()) return
    launch {
        try {
            // The reply target is read when the coroutine runs, not when the button was pressed.
            // Null posts a top-level comment.
            vm.api.addComment(post.id, body, replyTargetState.value?.id)
            // The field and the target are cleared only after the post succeeds, so a failed post
            // keeps the text for another try.
            textState.value = ""
            replyTargetState.value = null
            // The whole list is refetched rather than adding the new comment locally, so the tree
            // gets the server's ids, order and parents. If this refetch fails after a successful
            // post, the field is already cleared and the error is reported.
            val fresh = vm.api.comments(post.id)
            items.clear(); items.addAll(fresh)
        } catch (e: Exception) {
            vm.reportError(e)
        }
    }
}

/** One comment: avatar, name, text, time, like and reply; a long press offers copy and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CommentRow(vm: AppViewModel, comment: SocialComment, isReply: Boolean, onReply: () -> Unit, onDelete: () -> Unit, onLike: () -> Unit = {}) {
    val lang = vm.language
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    // Admins count as the owner here as well, so they can delete any comment.
    val mine = comment.author.id == vm.dashboard?.userId || vm.dashboard?.isAdmin == true
    Box {
        // A plain tap does nothing, and a long press opens the menu. Replies start 56 dp in, and
        // top-level comments start 16 dp in.
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = { menu = true })
                .padding(start = if (isReply) 56.dp else 16.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Reply avatars are smaller than top-level ones: 28 dp against 34 dp.
            Box(Modifier.clickable { vm.push(Route.UserProfile(comment.author.id)) }) { PresenceAvatar(comment.author.avatarUrl, comment.author.online, if (isReply) 28.dp else 34.dp) }
            Column(Modifier.weight(1f)) {
                Text(comment.author.displayName, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(linkified(comment.body, pddBlue), fontSize = 14.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(relativeTime(comment.createdAt, lang), color = mutedColor(), fontSize = 12.sp)
                    Text(tr("reply", lang), Modifier.clickable(onClick = onReply), color = mutedColor(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // onLike defaults to a no-op, so the heart acts only where the caller passes a
                // handler.
                Icon(
                    if (comment.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, L(lang, "Ұнату", "Нравится", "Like"),
                    Modifier.size(18.dp).clickable(onClick = onLike), tint = if (comment.liked) pddRed else mutedColor(),
                )
                // The like count is hidden at zero.
                if (comment.likesCount > 0) Text("${comment.likesCount}", color = mutedColor(), fontSize = 11.sp)
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Copies the raw body, not the linkified text shown on screen.
            DropdownMenuItem(text = { Text(L(lang, "Көшіру", "Копировать", "Copy")) }, leadingIcon = FeedScreenSingletons.copyIcon, onClick = {
                menu = false; clipboard.setText(AnnotatedString(comment.body))
            })
            // Delete is offered only to the author or an admin. The actual removal is left to
            // onDelete.
            if (mine) DropdownMenuItem(text = { Text(L(lang, "Өшіру", "Удалить", "Delete"), color = pddRed) }, leadingIcon = FeedScreenSingletons.feedDeleteIcon, onClick = {
                menu = false; onDelete()
            })
        }
    }
}
