package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Never keep the microphone open after leaving the conversation. */
class RecorderDisposeEffect(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    /**
     * Cancels rather than finishes, so an in-progress recording is discarded.
     */
    override fun dispose() {
        recorder.cancel()
    }
}
