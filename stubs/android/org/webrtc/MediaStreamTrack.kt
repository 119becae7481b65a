// Stand-in for org.webrtc (Google WebRTC for Android). The real library's native code only loads
// on Android, so this plain Kotlin version lets the app build and run its call flow on a JVM. It
// does no real media or network work: tracks carry no audio and only remember their state.
package org.webrtc

/** A media track; here it only keeps its enabled flag. */
open class MediaStreamTrack internal constructor(internal val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO }

    private var enabled = true
    private var disposed = false

    /** Returns false once the track is disposed, as nothing can change then. */
    fun setEnabled(enable: Boolean): Boolean {
        if (disposed) return false
        enabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

/** An audio track fed by an [AudioSource]; no audio is captured. */
class AudioTrack internal constructor(id: String, internal val source: AudioSource) : MediaStreamTrack(id)

/** An audio source made from constraints; nothing is captured, so there is nothing to free. */
class AudioSource internal constructor(internal val constraints: MediaConstraints) {
    fun dispose() {}
}

/** Types the peer connection observer names; the stand-in never produces them. */
class MediaStream private constructor()

class DataChannel private constructor()

class RtpReceiver private constructor()

/** Namespace for transceiver settings passed to [PeerConnection.addTransceiver]. */
class RtpTransceiver private constructor() {
    enum class RtpTransceiverDirection { SEND_RECV, RECV_ONLY }

    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection)
}
