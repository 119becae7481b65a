/*
 * Plays one shared audio preview of a URL, limited to a window of len seconds that starts at
 * start, and can loop that window. Every play first calls stop, so at most one MediaPlayer exists
 * at a time. The playing field is Compose state holding the current URL, so the UI updates when a
 * preview starts or ends. Playback begins only after asynchronous preparation; a main-thread
 * runnable then polls the position every 40 ms to enforce the window.
 */
package com.solvovel.app.ui

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

object PreviewPlayer {
    private var player: MediaPlayer? = null

    private val handler = Handler(Looper.getMainLooper())
    private var watcher: Runnable? = null
    /**
     * Backed by snapshot state so composables that read playing recompose when it changes.
     */
    private val playingState = mutableStateOf<String?>(null)
    var playing: String?
        get() = playingState.value
        set(value) { playingState.value = value }

    fun toggle(url: String, start: Int = 0, len: Int = 30, loop: Boolean = false) {
        // Calling it again with the playing URL acts as a stop button; any other URL replaces the
        // current clip.
        if (playing == url) stop() else play(url, start, len, loop)
    }

    fun play(url: String, start: Int = 0, len: Int = 30, loop: Boolean = false) {
        // Clears the old watcher and player first so neither can touch the new clip.
        stop()
        runCatching {
            val next = MediaPlayer().apply {
                // Stored at once, so a stop during preparation, or a failed setup, still releases
                // it.
                player = this
                setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(url)
                setOnPreparedListener {
                    // start and len are in seconds, while MediaPlayer works in milliseconds; start
                    // 10 and len 30 give a window of 10000 to 40000 ms.
                    it.seekTo(start * 1000)
                    it.start()
                    val end = (start + len) * 1000
                    // Polls the position to stop or rewind once the preview window ends.
                    watcher = object : Runnable {
                        override fun run() {
                            val current = player ?: return
                            val pos = runCatching { current.currentPosition }.getOrNull() ?: return
                            // Acts 30 ms early, so an end of 40000 triggers at 39970 or later.
                            if (pos >= end - 30) {
                                if (loop) player?.seekTo(start * 1000) else stop()
                                if (!loop) return
                            }
                            handler.postDelayed(this, 40)
                        }
                    }.also { handler.post(it) }
                }
                // Handles clips that end before the window, where the watcher never reaches the
                // end.
                setOnCompletionListener {
                    if (loop) { it.seekTo(start * 1000); it.start() } else stop()
                }
                setOnErrorListener { _, _, _ -> stop(); true }
                prepareAsync()
            }
            // Set only after setup succeeds; any exception thrown during setup resets everything
            // through stop.
            playing = url
        }.onFailure { stop() }
    }

    fun stop() {
        watcher?.let { handler.removeCallbacks(it) }
        watcher = null
        runCatching { player?.release() }
        player = null
        playing = null
    }
}
