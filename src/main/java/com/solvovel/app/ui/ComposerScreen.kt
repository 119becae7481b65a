/*
 * Writing a post: text and picked photos, published with create_post; the feed reloads after.
 */
package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.createPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two things are remembered here and shared with publish through ComposerPublishAction: the draft
 * text and the list of picked images. Whatever is in them when Publish is tapped is what gets
 * sent.
 */
@Composable
fun ComposerScreen(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val images = remember { mutableStateListOf<Uri>() }
    // Each pick is appended to what is already chosen, so several trips to the picker add up. A
    // cancelled pick returns an empty list and adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { images.addAll(it) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTopBar(tr("new_post", lang), onBack = { vm.pop() }, showMenu = false)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = { Text(tr("post_placeholder", lang)) }, minLines = 4, shape = RoundedCornerShape(14.dp))
            if (images.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val list = images.toList()
                items(list.size, key = ComposerItemKey({ i, u -> "$i$u" }, list), contentType = ComposerItemContentType(list)) { ComposerImageItem(list, images)(this, it) }
            }
            SecondaryButton(tr("add_photo", lang), { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Icons.Filled.AddPhotoAlternate)
            // The button is enabled only when no send is running and there is non-blank text or at
            // least one image.
            PrimaryButton(tr("publish", lang), ComposerPublishAction(scope, busy, images, vm, context, text), enabled = !busy.value && (text.value.isNotBlank() || images.isNotEmpty()))
        }
    }
}

/** Sends the post; on success the composer closes and the feed loads again. */
internal fun publish(scope: CoroutineScope, busy: MutableState<Boolean>, images: SnapshotStateList<Uri>, vm: AppViewModel, context: Context, text: MutableState<String>) {
    // This repeats the button's enabled rule. A second tap that lands before recomposition
    // disables the button is dropped, and so is an empty post.
    if (busy.value || (text.value.isBlank() && images.isEmpty())) return
    busy.value = true
    scope.launch {
        try {
            // Every file is read whole and Base64-encoded on the IO dispatcher, not the main
            // thread. The URLs keep the order in which the photos were picked.
            val urls = withContext(Dispatchers.IO) { images.toList().map { uriToDataUrl(context, it) } }
            vm.api.createPost(text.value.trim(), urls)
            // The draft is cleared only after createPost returns. If the send throws, the text and
            // photos stay in place for another try.
            text.value = ""
            images.clear()
            // The feed flag is cleared and loadFeed runs with a fresh state object that nothing
            // else keeps, so the feed comes back with the new post.
            vm.feedLoaded = false
            vm.pop()
            loadFeed(vm, vm.feedPosts, mutableStateOf(false))
        } catch (e: Exception) {
            vm.reportError(e)
        } finally {
            // This runs on success, on failure and on cancellation, so the button cannot stay
            // disabled.
            busy.value = false
        }
    }
}

/** A picked file as a "data:<type>;base64,…" URL, the form the server stores uploads in. */
fun uriToDataUrl(context: Context, uri: Uri): String {
    // When the content resolver reports no MIME type, image/jpeg is used.
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The whole file is held in memory. A null stream throws here, and inside publish that
    // exception goes to reportError.
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // NO_WRAP keeps the Base64 text on one line, with no newlines inside the data URL.
    return "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
