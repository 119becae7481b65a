/*
 * Shows a one-to-one chat and handles sending text, photos, voice notes and starting a call.
 * ConversationScreen keeps all screen state in remembered Compose state and passes those same
 * objects to loadConversation, finishRecording, MicHoldGesture and ConversationItem, so any of
 * them can refresh the one shared list. Every successful send, text or voice, is followed by
 * loadConversation, which replaces the whole message list with the server's copy, and then a
 * scroll to the last message. MessageRow draws one bubble and hands attachments to AudioBubble,
 * VideoBubble or FileBubble. Each of those creates its player or intent only when tapped.
 */
package com.solvovel.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.conversation
import com.solvovel.app.data.displayDate
import com.solvovel.app.data.sendMessage
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A one-to-one conversation: messages, reply, images, voice notes and the call button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(vm: AppViewModel, user: SocialUser, friendPrompt: Boolean) {
    val lang = vm.language
    // Falls back to 0 when no dashboard is loaded. MessageRow compares this id with senderId to
    // decide which side a bubble sits on.
    val me = vm.dashboard?.userId ?: 0
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMessage>() }
    // Starts as true so the add-friend prompt stays hidden until the first load reports otherwise.
    val isFriend = remember { mutableStateOf(true) }
    // Seeded from the user that was passed in, then replaced by the server's value in
    // loadConversation.
    val otherOnline = remember { mutableStateOf(user.online) }
    val replyTarget = remember { mutableStateOf<ChatMessage?>(null) }
    var text by remember { mutableStateOf("") }
    val images = remember { mutableStateListOf<Uri>() }
    // These fields hold the recording state shared with MicHoldGesture: recording, locked,
    // cancelArmed, the elapsed seconds, the finger offsets and the hold hint.
    val recording = remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }
    val cancelArmed = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    val micDx = remember { mutableStateOf(0f) }
    val micDy = remember { mutableStateOf(0f) }
    val holdHint = remember { mutableStateOf(false) }
    val dismissedPrompt = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The recorder is kept across recompositions. The DisposableEffect below is keyed on it.
    val recorder = remember { VoiceRecorder(context) }
    val haptics = LocalHapticFeedback.current
    DisposableEffect(recorder) { RecorderDisposeEffect(recorder) }
    // Its result callback is empty, so granting the permission does not start a recording by
    // itself.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // A call starts only when the permission is granted; a denial does nothing.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.calls.startCall(user.id, user.displayName, user.avatarUrl)
    }
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { images.addAll(it) }
    // Keyed on user.id, so opening a different chat loads that user's messages and then scrolls to
    // the newest one.
    LaunchedEffect(user.id) {
        loadConversation(vm, user, messages, isFriend, otherOnline)
        ScrollListToLastMessage(listState, messages)()
    }
    // While recording, the shown seconds are refreshed from the recorder every 250 ms. When
    // recording turns false the effect restarts with the new key and the loop does not run.
    LaunchedEffect(recording.value) {
        while (recording.value) { seconds.intValue = recorder.elapsedSeconds(); delay(250) }
    }
    // The hint hides after 2 s. Setting it true again restarts the effect and the timer.
    LaunchedEffect(holdHint.value) { if (holdHint.value) { delay(2000); holdHint.value = false } }
    // Remembered, so recomposing while recording keeps the running gesture (it is pointerInput's key).
    val gesture = remember(user.id) {
        MicHoldGesture(context, micPermission, recorder, haptics, recording, locked, cancelArmed, seconds, micDx, micDy, holdHint,
            me, user, messages, scope, replyTarget, listState, vm, isFriend, otherOnline)
    }
    // The reply target and the photos are read when the coroutine runs, and the photos are encoded
    // then. On success the text, photos and reply target are cleared and the list reloads. On
    // failure the inputs stay and the error is reported.
    fun send() {
        val body = text.trim()
        scope.launch {
            runCatching {
                vm.api.sendMessage(user.id, body, images.map { uriToDataUrl(context, it) }, parentId = replyTarget.value?.id)
            }.onSuccess {
                text = ""; images.clear(); replyTarget.value = null
                loadConversation(vm, user, messages, isFriend, otherOnline)
                ScrollListToLastMessage(listState, messages)()
            }.onFailure(vm::reportError)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PresenceAvatar(user.avatarUrl, otherOnline.value, 36.dp)
                        Text(user.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = { IconButton(onClick = { vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            vm.calls.startCall(user.id, user.displayName, user.avatarUrl)
                        } else callPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }) { Icon(Icons.Filled.Call, L(lang, "Қоңырау шалу", "Позвонить", "Call")) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The prompt needs three things: the screen was opened with friendPrompt, the last
            // load said the two users are not friends, and the user has not tapped Cancel.
            if (friendPrompt && !isFriend.value && !dismissedPrompt.value) SectionCard(Modifier.padding(12.dp)) {
                Text(L(lang, "${user.displayName} сіздің досыңыз емес", "${user.displayName} не в ваших друзьях", "${user.displayName} is not your friend yet"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { scope.launch { SendFriendRequest(vm, user, dismissedPrompt)() } }) { Text(L(lang, "Досқа қосу", "Добавить в друзья", "Add friend")) }
                    TextButton(onClick = { dismissedPrompt.value = true }) { Text(tr("cancel", lang)) }
                }
            }
            // weight(1f) gives the list whatever height is left after the prompt, the reply
            // banner, the thumbnails and the input row.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key lambda reads each message's id. LazyColumn throws on duplicate keys, so
                // ids must be unique within one loaded list.
                items(messages.size, key = ConversationItemKeys({ (it as ChatMessage).id }, messages), contentType = ConversationItemContentType({ null }, messages)) {
                    ConversationItem(messages, it, vm, me, user, scope, replyTarget, messages, isFriend, otherOnline)
                }
            }
            // The banner shows while a reply target is set. Its close button clears the target,
            // and the next send goes out without a parentId.
            replyTarget.value?.let { target ->
                Row(Modifier.fillMaxWidth().background(cardColor()).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${tr("replying_to", lang)}: ${target.body}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = mutedColor())
                    IconButton(onClick = { replyTarget.value = null }) { Icon(Icons.Filled.Close, null) }
                }
            }
            if (images.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a thumbnail removes that uri from the pending photos.
                images.forEach { uri -> AsyncImage(uri, null, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable { images.remove(uri) }) }
            }
            if (holdHint.value) Text(L(lang, "Жазу үшін басып тұрыңыз", "Удерживайте, чтобы записать", "Hold to record"), Modifier.padding(horizontal = 16.dp), color = mutedColor(), fontSize = 13.sp)
            Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // While recording, the image button and the text field are replaced by the timer
                // strip.
                if (recording.value) {
                    Row(Modifier.weight(1f).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The red dot grows with the recorder's level. For example, a level of 0.5
                        // gives 10 + 8 × 0.5 = 14 dp.
                        Box(Modifier.size(10.dp + 8.dp * recorder.level()).clip(CircleShape).background(pddRed))
                        // Minutes and zero-padded seconds, so 75 seconds shows as "1:15".
                        Text("%d:%02d".format(seconds.intValue / 60, seconds.intValue % 60))
                        // In locked mode the finger is off the button, so explicit Cancel and Send
                        // buttons appear. Otherwise a hint shows that turns red once sliding left
                        // has armed cancel.
                        if (locked.value) {
                            TextButton(onClick = { recorder.cancel(); recording.value = false; locked.value = false }) { Text(tr("cancel", lang)) }
                            IconButton(onClick = {
                                finishRecording(recorder, me, user, messages, scope, replyTarget, recording, locked, cancelArmed, listState, vm, isFriend, otherOnline)
                            }, content = ChatScreensSingletons.sendIcon)
                        } else Text(
                            if (cancelArmed.value) L(lang, "Жіберсеңіз, өшіріледі", "Отпустите, чтобы отменить", "Release to cancel")
                            else L(lang, "‹ Болдырмау үшін солға", "‹ Влево — отмена", "‹ Slide to cancel"),
                            color = if (cancelArmed.value) pddRed else mutedColor(), fontSize = 13.sp,
                        )
                    }
                } else {
                    IconButton(onClick = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Icon(Icons.Filled.Image, null) }
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(tr("message_placeholder", lang)) }, maxLines = 4, shape = RoundedCornerShape(24.dp))
                }
                // The send button shows only when not recording and there is text or a photo.
                // Otherwise the mic circle appears, turning red while recording. Its
                // press-and-hold handling is done by the remembered gesture object, which is the
                // pointerInput key.
                if (!recording.value && (text.isNotBlank() || images.isNotEmpty())) IconButton(onClick = ::send, content = ChatScreensSingletons.sendIcon)
                else Box(
                    Modifier.size(48.dp).clip(CircleShape).background(if (recording.value) pddRed else cardColor())
                        .pointerInput(gesture) { awaitEachGesture { with(gesture) { awaitMicGesture() } } },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Mic, L(lang, "Дауыстық хабар", "Голосовое сообщение", "Voice message"), tint = if (recording.value) Color.White else mutedColor()) }
            }
        }
    }
}

/** Loads the conversation into the screen's state; a failure is reported and the old state stays. */
internal suspend fun loadConversation(
    model: AppViewModel,
    user: SocialUser,
    messages: SnapshotStateList<ChatMessage>,
    isFriend: MutableState<Boolean>,
    otherOnline: MutableState<Boolean>,
) {
    // On success the whole list is replaced, not merged. A null online flag from the server keeps
    // user.online.
    runCatching { model.api.conversation(user.id) }.onSuccess { p ->
        messages.clear(); messages.addAll(p.messages)
        isFriend.value = p.isFriend
        otherOnline.value = p.otherOnline ?: user.online
    }.onFailure(model::reportError)
}

/** Stops the recorder and sends the note as a voice message; a failed recording sends nothing. */
internal fun finishRecording(
    recorder: VoiceRecorder,
    me: Int,
    user: SocialUser,
    messages: SnapshotStateList<ChatMessage>,
    coroutineScope: CoroutineScope,
    replyTargetState: MutableState<ChatMessage?>,
    isRecordingState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    cancelArmedState: MutableState<Boolean>,
    listState: LazyListState,
    vm: AppViewModel,
    isFriendState: MutableState<Boolean>,
    otherOnlineState: MutableState<Boolean>,
) {
    // The recording flags are reset before the result is checked, so the UI leaves recording mode
    // even when finish returns null and nothing is sent.
    val result = recorder.finish()
    isRecordingState.value = false; isLockedState.value = false; cancelArmedState.value = false
    val (dataUri, ms) = result ?: return
    coroutineScope.launch {
        runCatching {
            // A voice message goes out with an empty body; the audio travels as the voice data
            // plus its length in milliseconds.
            vm.api.sendMessage(user.id, "", voice = dataUri, voiceDurationMs = ms, parentId = replyTargetState.value?.id)
        }.onSuccess {
            replyTargetState.value = null
            loadConversation(vm, user, messages, isFriendState, otherOnlineState)
            ScrollListToLastMessage(listState, messages)()
        }.onFailure(vm::reportError)
    }
}

/** One bubble: own messages on the right in blue; a long press offers reply, copy and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(vm: AppViewModel, message: ChatMessage, me: Int, peerName: String, onReply: () -> Unit, onDelete: () -> Unit) {
    val lang = vm.language
    // A bubble counts as mine only when its sender id equals the current user's id. With me at 0,
    // a message counts as mine only if its senderId is 0.
    val mine = message.senderId == me
    val color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface
    val clipboard = LocalClipboardManager.current
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Box {
            // The bubble is capped at 290 dp wide. combinedClickable is used only for the long
            // press that opens the menu, so its onClick does nothing.
            Column(
                Modifier.widthIn(max = 290.dp).clip(RoundedCornerShape(18.dp)).background(if (mine) pddBlue else cardColor())
                    .combinedClickable(onClick = {}, onLongClick = { menu = true }).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                message.parentBody?.let {
                    // A quoted parent is labelled "You" when the current user sent it, and with
                    // the peer's name otherwise.
                    val who = if (message.parentSenderId == me) L(lang, "Сіз", "Вы", "You") else peerName
                    Text("$who: $it", color = color.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (message.imageUrls.isNotEmpty()) ImageStrip(message.imageUrls)
                message.media.forEach {
                    // voice and audio share the audio player, video plays inline, and any other
                    // kind, including an unknown one, is shown as a file link.
                    when (it.kind) {
                        "voice", "audio" -> AudioBubble(it.url, it.durationMs)
                        "video" -> VideoBubble(it.url)
                        else -> FileBubble(it.url, it.name, color)
                    }
                }
                // An empty body is skipped, as in voice messages sent with "".
                if (message.body.isNotEmpty()) Text(message.body, color = color)
                Text(displayDate(message.createdAt), color = color.copy(alpha = 0.7f), fontSize = 11.sp)
            }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem({ Text(tr("reply", lang)) }, { menu = false; onReply() }, leadingIcon = ChatScreensSingletons.replyIcon)
                // Copy puts only the body text on the clipboard, so copying a voice or photo
                // message with no text copies an empty string.
                DropdownMenuItem({ Text(L(lang, "Көшіру", "Копировать", "Copy")) }, { menu = false; clipboard.setText(AnnotatedString(message.body)) }, leadingIcon = ChatScreensSingletons.copyIcon)
                // Delete is offered only on the user's own messages.
                if (mine) DropdownMenuItem({ Text(L(lang, "Жою", "Удалить", "Delete"), color = pddRed) }, { menu = false; onDelete() }, leadingIcon = ChatScreensSingletons.deleteMessageIcon)
            }
        }
    }
}

/** A voice note: play/pause, progress and length. The player is made on the first tap. */
@Composable
internal fun AudioBubble(url: String, durationMs: Int?) {
    // A one-slot array holds the MediaPlayer. Setting it from the click handler changes no Compose
    // state, so it does not trigger recomposition. The slot, the playing flag and the progress all
    // reset when url changes.
    val holder = remember(url) { arrayOfNulls<MediaPlayer>(1) }
    var playing by remember(url) { mutableStateOf(false) }
    var progress by remember(url) { mutableFloatStateOf(0f) }
    DisposableEffect(url) { AudioBubbleDisposable(holder) }
    LaunchedEffect(playing) {
        while (playing) {
            // Progress is the position over the duration, with the duration floored at 1 to avoid
            // dividing by zero. For example, 3000 of 12000 ms gives 0.25. runCatching swallows
            // exceptions from the player's position and duration calls, and that poll keeps the
            // old progress.
            holder[0]?.let { p -> runCatching { progress = p.currentPosition.toFloat() / p.duration.coerceAtLeast(1) } }
            delay(200)
        }
    }
    Row(
        Modifier.clickable {
            val player = holder[0]
            when {
                // The first tap only creates the player and starts preparing it; playback begins
                // in the prepared callback. If creating the player or setting its source throws,
                // the slot stays null and the next tap tries again.
                player == null -> holder[0] = runCatching {
                    MediaPlayer().apply {
                        setDataSource(url)
                        setOnPreparedListener { it.start(); playing = true }
                        setOnCompletionListener { playing = false; progress = 0f }
                        prepareAsync()
                    }
                }.getOrNull()
                // After the player exists, taps toggle between pause and start. On completion,
                // playing is false, so the next tap starts again from the player's state.
                playing -> { player.pause(); playing = false }
                else -> { player.start(); playing = true }
            }
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null)
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(110.dp))
        // The length comes from the message data, not from the player; null shows 0:00. For
        // example, 65000 ms gives 65 s and "1:05".
        val s = (durationMs ?: 0) / 1000
        Text("%d:%02d".format(s / 60, s % 60), fontSize = 12.sp)
    }
}

/** A video that plays inline after a tap. */
@Composable
fun VideoBubble(url: String) {
    val context = LocalContext.current
    var started by remember(url) { mutableStateOf(false) }
    // The click is disabled once started, so later taps reach the player view's own controls.
    Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(13.dp)).background(Color.Black).clickable(enabled = !started) { started = true }, contentAlignment = Alignment.Center) {
        if (!started) Icon(Icons.Filled.PlayCircle, null, Modifier.size(48.dp), tint = Color.White)
        else {
            // The ExoPlayer is built only after the tap and is kept per url. The effect below
            // releases it when it leaves composition or the url changes.
            val player = remember(url) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true } }
            DisposableEffect(player) { onDispose { player.release() } }
            AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize())
        }
    }
}

/** A file: its name ("file" without one); a tap opens it in another app. */
@Composable
fun FileBubble(url: String, name: String?, color: Color) {
    val context = LocalContext.current
    Row(
        Modifier.clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(Icons.Filled.AttachFile, null, tint = color)
        Text(name ?: "file", color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
