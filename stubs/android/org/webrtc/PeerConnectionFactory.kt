// Stand-in for org.webrtc (Google WebRTC for Android). The real library's native code only loads
// on Android, so this plain Kotlin version lets the app build and run its call flow on a JVM. It
// does no real media or network work.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

/** Makes peer connections, audio sources and audio tracks. */
class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(module: JavaAudioDeviceModule): Builder {
            audioDeviceModule = module
            return this
        }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    /** Returns null once the factory is disposed. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
