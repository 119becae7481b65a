/*
 * Stops the duel voice when the owning Compose effect is disposed.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DuelVoiceDisposable(private val voice: DuelVoice) : DisposableEffectResult {
    override fun dispose() {
        voice.stop()
    }
}
