/*
 * On dispose, releases the ExoPlayer this object was created with.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class VideoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
