/*
 * Disposal result that stops preview playback whenever its effect is disposed.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class PreviewStopDisposable : DisposableEffectResult {
    override fun dispose() {
        PreviewPlayer.stop()
    }
}
