// Stand-in for org.webrtc.audio (Google WebRTC for Android). The real module drives the device's
// microphone and speaker through native code that only loads on Android; this plain Kotlin version
// only keeps its settings and does no real audio work.
package org.webrtc.audio

import android.content.Context

/** Audio device settings for a [org.webrtc.PeerConnectionFactory]; nothing is recorded or played. */
class JavaAudioDeviceModule private constructor(
    internal val hardwareEchoCanceler: Boolean,
    internal val hardwareNoiseSuppressor: Boolean,
) {
    class Builder internal constructor(private val context: Context) {
        private var echoCanceler = false
        private var noiseSuppressor = false

        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = apply { echoCanceler = use }

        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = apply { noiseSuppressor = use }

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(echoCanceler, noiseSuppressor)
    }

    fun release() {}

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)

        /** No device here, so no built-in effects. */
        @JvmStatic
        fun isBuiltInAcousticEchoCancelerSupported(): Boolean = false

        @JvmStatic
        fun isBuiltInNoiseSuppressorSupported(): Boolean = false
    }
}
