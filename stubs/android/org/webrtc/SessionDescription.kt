// Stand-in for org.webrtc (Google WebRTC for Android). The real library's native code only loads
// on Android, so this plain Kotlin version lets the app build and run its call flow on a JVM. It
// does no real media or network work.
package org.webrtc

/** An SDP offer or answer: its type and the SDP text. */
class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        /** The lower-case form used in signalling, e.g. "offer". */
        fun canonicalForm(): String = name.lowercase()
    }
}

/** A network candidate for one media section of a session. */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

/** Callbacks for creating and applying session descriptions. */
interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

/** Key/value constraints passed when creating sources and descriptions (kept, not interpreted). */
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}
