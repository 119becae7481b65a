/*
 * On dispose, releases the player in the array's first slot and empties that slot.
 */
package com.solvovel.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

internal class AudioBubbleDisposable(private val holder: Array<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() { holder[0]?.release(); holder[0] = null }
}
