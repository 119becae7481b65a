// Stand-in for org.webrtc (Google WebRTC for Android). The real library's native code only loads
// on Android, so this plain Kotlin version lets the app build and run its call flow on a JVM. It
// does no real media or network work: it writes a small SDP text for offers and answers, calls the
// observers back at once on the caller's thread, and once both descriptions are set it reports
// CONNECTED and one local host candidate.
package org.webrtc

/** One peer-to-peer session. Made by [PeerConnectionFactory.createPeerConnection]. */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    // The app only names these in observer callbacks, which the stand-in never makes.
    enum class IceConnectionState

    enum class SignalingState

    enum class IceGatheringState

    enum class SdpSemantics { UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    enum class IceTransportsType { ALL }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var iceTransportsType: IceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onConnectionChange(newState: PeerConnectionState) {}
    }

    private var state = PeerConnectionState.NEW
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var sendTrack: Pair<MediaStreamTrack, List<String>>? = null
    private var receiveOnly = false
    private val remoteCandidates = ArrayList<IceCandidate>()
    private val sessionId = System.nanoTime() and Long.MAX_VALUE

    fun connectionState(): PeerConnectionState = state

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (state == PeerConnectionState.CLOSED) return sdpObserver.onCreateFailure("peer connection is closed")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(offer = true)))
    }

    /** Fails unless a remote offer is set, as an answer needs one. */
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (state == PeerConnectionState.CLOSED) return sdpObserver.onCreateFailure("peer connection is closed")
        if (remote?.type != SessionDescription.Type.OFFER) return sdpObserver.onCreateFailure("no remote offer to answer")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(offer = false)))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val error = when {
            state == PeerConnectionState.CLOSED -> "peer connection is closed"
            sdp.type == SessionDescription.Type.ANSWER && remote?.type != SessionDescription.Type.OFFER ->
                "cannot set local ${sdp.type.canonicalForm()} without a remote offer"
            else -> null
        }
        if (error != null) return sdpObserver.onSetFailure(error)
        local = sdp
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val error = when {
            state == PeerConnectionState.CLOSED -> "peer connection is closed"
            sdp.type == SessionDescription.Type.ANSWER && local?.type != SessionDescription.Type.OFFER ->
                "cannot set remote ${sdp.type.canonicalForm()} without a local offer"
            else -> null
        }
        if (error != null) return sdpObserver.onSetFailure(error)
        remote = sdp
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    /** Keeps the candidate; false when there is no remote description yet or the connection is closed. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || state == PeerConnectionState.CLOSED) return false
        remoteCandidates += candidate
        return true
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        sendTrack = track to streamIds
    }

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit) {
        receiveOnly = init.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
    }

    /** Nothing to gather again; the state is left as it is. */
    fun restartIce() {}

    fun close() {
        state = PeerConnectionState.CLOSED
    }

    fun dispose() {
        close()
    }

    private fun connectIfReady() {
        if (state != PeerConnectionState.NEW || local == null || remote == null) return
        state = PeerConnectionState.CONNECTED
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
    }

    private fun sdp(offer: Boolean): String {
        val track = sendTrack
        val direction = when {
            track != null -> "sendrecv"
            receiveOnly -> "recvonly"
            else -> "inactive"
        }
        val lines = mutableListOf(
            "v=0",
            "o=- $sessionId 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "c=IN IP4 0.0.0.0",
            "a=setup:${if (offer) "actpass" else "active"}",
            "a=mid:0",
            "a=$direction",
        )
        if (track != null) lines += "a=msid:${track.second.firstOrNull() ?: "-"} ${track.first.id}"
        lines += "a=rtpmap:111 opus/48000/2"
        return lines.joinToString("\r\n", postfix = "\r\n")
    }
}
