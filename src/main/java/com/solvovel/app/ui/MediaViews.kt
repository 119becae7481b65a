/*
 * Pictures and video of posts and news: the horizontal image strip, the full-screen zoom pager
 * it opens, saving a picture to the gallery, and a muted looping video.
 */
package com.solvovel.app.ui

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.SubcomposeAsyncImage
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Thumbnails in a row; a tap opens the zoom pager at that picture, a long press offers to save it. */
@Composable
fun ImageStrip(urls: List<String>, modifier: Modifier = Modifier) {
    // menuFor and selected each hold a thumbnail index, or null when nothing is chosen; both are
    // handed to every item together with the coroutine scope and context.
    val menuFor = remember { mutableStateOf<Int?>(null) }
    val selected = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LazyRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The lambda given to ImageStripKey joins index and url, so index 2 with url "x.jpg" gives
        // "2:x.jpg".
        items(urls.size, key = ImageStripKey({ i, u -> "$i:$u" }, urls), contentType = ImageStripContentType(urls)) {
            ImageStripItemContent(urls, urls.size == 1, menuFor, selected, scope, context)(this, it)
        }
    }
    // The dialog is composed only while selected holds an index. Its onClose sets selected back to
    // null, which removes the dialog on the next recomposition.
    selected.value?.let { start -> ZoomDialog(urls, start) { selected.value = null } }
}

/** Full-screen pager over urls: pinch to zoom (1x to 5x), swipe down to close, save the shown one. */
@Composable
fun ZoomDialog(urls: List<String>, start: Int, onClose: () -> Unit) {
    // The pager opens at page start, and its page count is read from urls.size through the lambda.
    val pager = rememberPagerState(start) { urls.size }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Turning off usePlatformDefaultWidth lets the black box fill the whole screen width instead
    // of the platform's narrower dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                val scale = remember { mutableFloatStateOf(1f) }
                val offset = remember { mutableStateOf(Offset.Zero) }
                // zoomed is the key of the drag pointerInput, so each change restarts the drag
                // gesture handler with the new value.
                val zoomed = remember { mutableStateOf(false) }
                // dragY is added to translationY below, so the vertical swipe moves the picture
                // down on top of any pan offset.
                val dragY = remember { mutableFloatStateOf(0f) }
                SubcomposeAsyncImage(
                    model = urls[page],
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(zoomed.value) { zoomDialogDragGesture(zoomed, onClose, dragY) }
                        .pointerInput(Unit) { zoomDialogTransformGesture(scale, offset, zoomed) }
                        .graphicsLayer {
                            // The same factor is used on both axes, so the picture keeps its
                            // proportions while zoomed.
                            scaleX = scale.floatValue; scaleY = scale.floatValue
                            // The pan offset and the swipe add up vertically: an offset y of 40
                            // with dragY of 100 shifts the picture by 140.
                            translationX = offset.value.x; translationY = offset.value.y + dragY.floatValue
                        },
                    loading = ComposableSingletons.spinnerLoading,
                    contentScale = ContentScale.Fit,
                )
            }
            Row(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                // The save runs in the scope remembered here, which is cancelled when the dialog
                // leaves composition.
                IconButton(onClick = { scope.launch { zoomDialogSavePhoto(context, urls, pager) } }, content = ComposableSingletons.whiteDownloadIcon)
                IconButton(onClick = onClose, content = ComposableSingletons.whiteCloseIcon)
            }
        }
    }
}

/** Downloads url into the gallery (Pictures/); true when it was saved. Never throws. */
suspend fun savePhotoToGallery(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
    // Any exception inside this block ends in getOrDefault(false), so callers receive false
    // instead of an exception.
    runCatching {
        // The whole image is read into memory before anything is inserted, so a failed download
        // leaves no empty gallery entry.
        val bytes = URL(url).openStream().use { it.readBytes() }
        val values = ContentValues().apply {
            // The file name comes from the current time in milliseconds.
            put(MediaStore.Images.Media.DISPLAY_NAME, "pdd_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is only set from Android Q on; older versions keep the default
            // location for the collection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PDD")
        }
        val resolver = context.contentResolver
        // When insert returns null, the block returns false at once.
        val uri: Uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
        // The result is true only when openOutputStream gave a stream and the write finished; a
        // null stream gives false.
        resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
    }.getOrDefault(false)
}

/** A muted video that loops without controls; crop fills the box instead of letterboxing. */
@Composable
fun VideoPlayer(url: String, modifier: Modifier = Modifier, crop: Boolean = false) {
    val context = LocalContext.current
    // Keyed on url, so a new url builds a new player, while recompositions with the same url reuse
    // this one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            // REPEAT_MODE_ONE replays the same item forever, and volume 0 mutes it.
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
            prepare()
            // prepare starts loading, and playWhenReady makes playback begin as soon as enough is
            // buffered.
            playWhenReady = true
        }
    }
    // Keyed on player, so the effect is disposed and set up again whenever a new player is built.
    DisposableEffect(player) { LoopingVideoDisposable(player) }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                setPlayer(player)
                // Without the controller, no playback controls appear on top of the video.
                useController = false
                // RESIZE_MODE_ZOOM fills the view and crops the overflow, while RESIZE_MODE_FIT
                // shows the whole frame with bars.
                resizeMode = if (crop) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        },
        modifier = modifier,
    )
}
