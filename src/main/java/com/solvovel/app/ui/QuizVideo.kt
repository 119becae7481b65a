/*
 * Fetches a quiz video file off the main thread and shows it as a muted, control-free player card
 * with a fixed 16:9 rounded shape. The fetch result from VideoCache is mapped into QuizVideoState,
 * which picks between a spinner, an error message, nothing at all, or the player. Each new url
 * starts a new fetch, and each new restart value above zero rewinds and replays the current video,
 * as the corner button also does.
 */
package com.solvovel.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Any change of restart to a value above zero replays the current video from the start, and 0
 * means no replay has been asked for.
 */
@Composable
fun QuizVideo(url: String, restart: Int, client: OkHttpClient, lang: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url: a new URL downloads again, while the last state (a video, say) stays until then.
    val state = produceState<QuizVideoState>(QuizVideoState.Loading, url) {
        // withContext runs the blocking cache lookup on the IO pool, and its result becomes the
        // state value that the when below maps.
        value = withContext(Dispatchers.IO) {
            // Any thrown exception, such as a network or disk error, becomes Failed instead of
            // crashing composition.
            // The shared VideoCache keeps the file, so a prefetched video is found here.
            when (val box = runCatching { VideoCache.get(context, client, url) }.getOrDefault(QuizVideoStateBox.Failed)) {
                is QuizVideoStateBox.Ready -> QuizVideoState.Ready(box.file)
                QuizVideoStateBox.Missing -> QuizVideoState.Missing
                QuizVideoStateBox.Failed -> QuizVideoState.Failed
            }
        }
    }
    // The loading box, the failure box and the player share this modifier, so the card keeps the
    // same 16:9 rounded size as the state changes.
    val mediaModifier = modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f)
        .clip(RoundedCornerShape(18.dp))
        .background(cardColor())

    when (val current = state.value) {
        QuizVideoState.Loading -> Box(mediaModifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
        }
        // A missing video draws no box at all, so the card takes no space in the layout.
        QuizVideoState.Missing -> Unit
        QuizVideoState.Failed -> Box(mediaModifier, contentAlignment = Alignment.Center) {
            Text(
                L(lang, "Видео жүктелмеді", "Видео не загрузилось", "Video failed to load"),
                fontSize = 13.sp,
                color = mutedColor(),
            )
        }
        is QuizVideoState.Ready -> LocalQuizVideo(current.file, restart, mediaModifier)
    }
}

@Composable
private fun LocalQuizVideo(file: File, restart: Int, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on file, so a new file builds a new player, which the DisposableEffect below releases
    // when it is replaced. Zero volume with playWhenReady makes it start muted as soon as it is
    // prepared.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on player, so exactly the replaced or departing player is released; without it each
    // file change would leave the old player holding its playback resources.
    DisposableEffect(player) { onDispose { player.release() } }
    // This also runs on first composition, so the check keeps the initial value of 0 from seeking.
    // For example, restart going from 0 to 1 seeks to 0 and plays, while a file change with the
    // same restart does not rerun it.
    LaunchedEffect(restart) {
        if (restart > 0) {
            player.seekTo(0)
            player.play()
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // factory runs once for the view and attaches the first player.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    setPlayer(player)
                    // With no controller shown, ZOOM fills the 16:9 box by cropping the video
                    // instead of letterboxing it.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            },
            // The view outlives a file change, so it takes the new file's player.
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        // This button is overlaid in the bottom-right corner. It replays the video the same way a
        // restart change does, without changing restart.
        IconButton(
            onClick = {
                player.seekTo(0)
                player.play()
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp)
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.4f)),
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
        }
    }
}

/**
 * Loading is the starting value, and Ready carries the local file handed to the player.
 */
private sealed interface QuizVideoState {
    data object Loading : QuizVideoState
    data object Missing : QuizVideoState
    data object Failed : QuizVideoState
    data class Ready(val file: File) : QuizVideoState
}
