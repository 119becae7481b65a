/*
 * Shows a group room and the news channel, each as a message list over a composer that appears
 * only when the server allows posting. RoomScreen sends its first load, Join and Send through one
 * local reload, which replaces the messages and canPost from the server and jumps to the newest
 * message. NewsScreen loads once and keeps the composer's text and attachments in holders filled
 * by three system pickers, then hands them to NewsSendAction. newsScreenSend posts them, clears
 * the composer and replaces the list with a fresh fetch. displayName reads a picked document's
 * name through the content resolver.
 */
package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.Attachment
import com.solvovel.app.data.RoomMessage
import com.solvovel.app.data.SocialRoom
import com.solvovel.app.data.joinRoom
import com.solvovel.app.data.news
import com.solvovel.app.data.roomMessages
import com.solvovel.app.data.sendNews
import com.solvovel.app.data.sendRoomMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A group room: its messages, a composer when the user may post, Join for a discovered room. */
@Composable
fun RoomScreen(vm: AppViewModel, room: SocialRoom, discovered: Boolean) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    // Each successful reload replaces the whole list.
    val messages = remember { mutableStateListOf<RoomMessage>() }
    // Comes from the server on each reload and decides between the composer and the Join button.
    var canPost by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // The first load, Join and Send all use this. On success it replaces the list and canPost, and
    // on failure it keeps both. Either way loading ends, and if any messages are held the list
    // jumps to the last one, for example item 19 of 20.
    suspend fun reload() {
        runCatching { vm.api.roomMessages(room.id) }.onSuccess {
            messages.clear(); messages.addAll(it.messages); canPost = it.canPost
        }.onFailure(vm::reportError)
        loading = false
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    // Keyed on room.id, so opening another room loads again.
    LaunchedEffect(room.id) { reload() }
    Scaffold(
        topBar = { ScreenTopBar(room.name, onBack = { vm.pop() }, showMenu = false) { Text("👥 ${room.membersCount}", Modifier.padding(end = 12.dp), color = mutedColor()) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            Box(Modifier.weight(1f)) {
                if (loading) CenterLoading()
                else LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(messages.size, key = NewsItemKey({ it.id }, messages), contentType = NewsItemContentType(NewsItemDefaultContentType, messages)) { NewsItem(messages, it) }
                }
            }
            // Join appears only for a discovered room where the user cannot post, and only after
            // loading. reload runs even if the join failed, and once canPost turns true the
            // composer replaces Join.
            if (discovered && !canPost && !loading) Box(Modifier.padding(16.dp)) {
                PrimaryButton(L(lang, "Қосылу", "Вступить", "Join"), onClick = {
                    scope.launch { runCatching { vm.api.joinRoom(room.id) }.onFailure(vm::reportError); reload() }
                })
            }
            if (canPost) Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(tr("message_placeholder", lang)) }, maxLines = 4, shape = RoundedCornerShape(24.dp))
                // Whitespace-only text sends nothing. The field clears only after a successful
                // send, so a failed message stays for another try.
                IconButton(onClick = {
                    val body = text.trim()
                    if (body.isNotEmpty()) scope.launch {
                        runCatching { vm.api.sendRoomMessage(room.id, body) }.onSuccess { text = ""; reload() }.onFailure(vm::reportError)
                    }
                }, content = ChatScreensSingletons.sendIcon)
            }
        }
    }
}

/** The news channel; staff get a composer with text, pictures, one video and one file. */
@Composable
fun NewsScreen(vm: AppViewModel) {
    val lang = vm.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<RoomMessage>() }
    // canPost, text, video and file are holders rather than delegates, and they are passed as
    // holders to NewsSendAction.
    val canPost = remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    // Images stay as Uris until send time, when they are read into data URLs; the video and file
    // are read as soon as they are picked.
    val images = remember { mutableStateListOf<Uri>() }
    val video = remember { mutableStateOf<Attachment?>(null) }
    val file = remember { mutableStateOf<Attachment?>(null) }
    // Each pick appends, so images from several picks add up; a cancelled picker adds nothing.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { images.addAll(it) }
    // A cancelled picker gives null and changes nothing. A new pick replaces the previous video,
    // so at most one is held.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { video.value = Attachment(uriToDataUrl(context, it)) }
    }
    // The file works the same way and also keeps its display name, which is null when none can be
    // read.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { file.value = Attachment(uriToDataUrl(context, it), displayName(context, it)) }
    }
    // Loads once when the screen enters; the list starts empty, so appending fills it.
    LaunchedEffect(Unit) {
        runCatching { vm.api.news() }.onSuccess { messages.addAll(it.messages); canPost.value = it.canPost }.onFailure(vm::reportError)
        loaded = true
    }
    Scaffold(
        topBar = { ScreenTopBar(L(lang, "Жаңалықтар", "Новости", "News"), onBack = { vm.pop() }, showMenu = false) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            Box(Modifier.weight(1f)) {
                if (!loaded) CenterLoading()
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    // With no messages, a single placeholder row is shown.
                    if (messages.isEmpty()) item { EmptyText() }
                    items(messages.size, key = NewsItemKey({ it.id }, messages), contentType = NewsItemContentType(NewsItemDefaultContentType, messages)) { NewsItem(messages, it) }
                }
            }
            if (canPost.value) Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp)) {
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = { Text(L(lang, "Жаңалық жазыңыз…", "Напишите новость…", "Write the news…")) }, maxLines = 5, shape = RoundedCornerShape(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    IconButton(onClick = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Icon(Icons.Filled.Image, tr("add_photo", lang)) }
                    IconButton(onClick = { pickVideo.launch("video/*") }) { Icon(Icons.Filled.Videocam, null) }
                    IconButton(onClick = { pickFile.launch(arrayOf("*/*")) }) { Icon(Icons.Filled.AttachFile, null) }
                    // Summarizes what is attached: three images, a video and a.pdf give "🖼 3  🎬  📎
                    // a.pdf". A file with no name shows "file", and nothing picked gives an empty
                    // string.
                    val picked = listOfNotNull(
                        images.size.takeIf { it > 0 }?.let { "🖼 $it" }, video.value?.let { "🎬" }, file.value?.let { "📎 ${it.name ?: "file"}" },
                    ).joinToString("  ")
                    Text(picked, Modifier.weight(1f), color = mutedColor(), fontSize = 13.sp, maxLines = 1)
                    IconButton(onClick = NewsSendAction(images, scope, text, video, file, vm, context, messages, canPost), content = ChatScreensSingletons.sendIcon)
                }
            }
        }
    }
}

/** Sends the composed post, clears the composer and reloads the channel. */
internal fun newsScreenSend(
    images: SnapshotStateList<Uri>,
    scope: CoroutineScope,
    text: MutableState<String>,
    video: MutableState<Attachment?>,
    file: MutableState<Attachment?>,
    vm: AppViewModel,
    context: Context,
    messages: SnapshotStateList<RoomMessage>,
    canPost: MutableState<Boolean>,
) {
    // Whitespace-only text with no images, video or file returns without a request.
    if (text.value.isBlank() && images.isEmpty() && video.value == null && file.value == null) return
    scope.launch {
        runCatching {
            // The text is trimmed and the images are converted here. The video is sent as its data
            // URL alone, and the file is sent with its name.
            vm.api.sendNews(text.value.trim(), images.map { uriToDataUrl(context, it) }, video.value?.dataUrl, file.value)
            // These are cleared only after sendNews returns; if it throws, everything the user
            // entered stays.
            text.value = ""; images.clear(); video.value = null; file.value = null
            // The channel is fetched again and replaces the list. If this fetch fails, the
            // composer has already been cleared and the error is reported.
            val p = vm.api.news()
            messages.clear(); messages.addAll(p.messages); canPost.value = p.canPost
        }.onFailure(vm::reportError)
    }
}

/**
 * Reads the DISPLAY_NAME column for the Uri, and use closes the cursor. It returns null for a null
 * cursor, an empty cursor or a failed query.
 */
private fun displayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}.getOrNull()
