/*
 * Runs one duel voice call: start() fetches ICE servers, builds the audio device module, factory
 * and peer connection, then polls the signal API while the host creates the offer. Polled signals
 * go through handle(), which applies remote descriptions, answers offers and buffers candidates
 * until a remote description exists. The observer sends local candidates out and maps connection
 * state onto phase. All Compose state and the pending list are written from coroutines on the Main
 * scope. start() works once per instance, and after stop() the cancelled scope runs nothing
 * further.
 */
package com.solvovel.app.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvovel.app.data.IceServerSpec
import com.solvovel.app.data.PddApi
import com.solvovel.app.data.duelIce
import com.solvovel.app.data.duelSignal
import com.solvovel.app.data.duelSignals
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Voice chat for the duel lobby over WebRTC: the host sends the offer, the
 * joiner answers, and SDP and ICE candidates travel as JSON payloads through
 * the duel signal API, which is polled.
 */
class DuelVoice(
    private val context: Context,
    private val api: PddApi,
    private val roomId: Int,
    private val isHost: Boolean,
) {
    /**
     * Off is set only by stop(), and both pollLoop and the observer check it so late events cannot
     * revive a stopped call.
     */
    enum class Phase { Connecting, Connected, Failed, Off }

    /**
     * Starts as Connecting before start() runs; becomes Failed on a setup error or a failed
     * connection, and Connected when the peer connection connects.
     */
    var phase by mutableStateOf(Phase.Connecting)
        private set
    /**
     * Mirrors whether the local track is enabled; start(micOff = true) clears it before setup, so
     * the track is then created disabled.
     */
    var micOn by mutableStateOf(true)
        private set
    var speakerOn by mutableStateOf(true)
        private set
    /**
     * Set from the peer's "mute" signals, forced true by "bye", and reset to false on every
     * CONNECTED transition.
     */
    var peerMuted by mutableStateOf(false)
        private set

    /** Mic permission was declined — listening still works either way. */
    var noMic by mutableStateOf(false)
        private set

    /**
     * SupervisorJob keeps one failing child, such as pollLoop, from cancelling the others;
     * Dispatchers.Main puts every state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Saved in setup() just before switching modes; if setup never ran, stop() restores
     * MODE_NORMAL.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var source: AudioSource? = null
    private var poll: Job? = null
    /**
     * Highest signal id seen so far, passed to duelSignals on every poll; maxOf keeps an
     * out-of-order id from moving it backwards.
     */
    private var lastSignal = 0L
    /**
     * Never reset, so a second start() call, even after stop(), does nothing.
     */
    private var started = false
    /**
     * WebRTC rejects candidates before a remote description is applied, so until this flips,
     * incoming candidates wait in pending.
     */
    private var remoteSet = false
    private val pending = ArrayList<IceCandidate>()

    /**
     * Example: micGranted = false gives noMic = true, setup adds a receive-only transceiver, and
     * toggleMic is blocked. Any exception from duelIce, setup or createSdp ends in Failed, while
     * send() swallows its own errors.
     */
    fun start(micGranted: Boolean, micOff: Boolean = false) {
        if (started) return
        started = true
        if (micOff) micOn = false
        noMic = !micGranted
        scope.launch {
            try {
                val ice = api.duelIce()
                setup(ice, micGranted)
                // Polling begins before the host's offer goes out, so the answer and the peer's
                // early candidates are not missed.
                poll = scope.launch { pollLoop() }
                // Tell the peer if we start muted.
                if (!micOn) send("mute", JSONObject().put("muted", true))
                if (isHost) {
                    // The host sends the offer after a short delay.
                    delay(300)
                    val offer = createSdp(offer = true)
                    send("offer", JSONObject().put("sdp", offer.description))
                }
            } catch (e: Exception) {
                // A stop() meanwhile cancels this; phase stays Off.
                if (e !is CancellationException) phase = Phase.Failed
            }
        }
    }

    /**
     * Does nothing when noMic. Otherwise it flips micOn, enables or disables the track, and tells
     * the peer; micOn going true to false sends muted = true.
     */
    fun toggleMic() {
        if (noMic) return
        micOn = !micOn
        track?.setEnabled(micOn)
        scope.launch { send("mute", JSONObject().put("muted", !micOn)) }
    }

    /**
     * Before start() this only changes the flag, and setup() later applies it to the AudioManager.
     */
    fun toggleSpeaker() {
        speakerOn = !speakerOn
        audio.isSpeakerphoneOn = speakerOn
    }

    /** Tear down and release the microphone. Idempotent. */
    fun stop() {
        if (phase == Phase.Off) return
        phase = Phase.Off
        // Uses a separate IO scope because scope is cancelled at the end of this method, which
        // would stop the request before it ran; any failure is ignored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                api.duelSignal(roomId, "bye", "{}")
            } catch (e: Throwable) {
            }
        }
        // Fields are nulled after release, so a late FAILED callback's restartIce and any
        // setRemote call become no-ops.
        poll?.cancel()
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        runCatching { track?.dispose() }
        runCatching { source?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { adm?.release() }
        pc = null
        track = null
        source = null
        factory = null
        adm = null
        runCatching {
            audio.isSpeakerphoneOn = false
            audio.mode = previousMode
        }
        // Cancels pollLoop and any pending observer or send coroutines launched in scope.
        scope.cancel()
    }

    /**
     * Fields are assigned only at the end, so an exception from createPeerConnection leaves pc
     * null and start() reports Failed.
     */
    private fun setup(ice: List<IceServerSpec>, withMic: Boolean) {
        // PeerConnectionFactory.initialize is process-wide, so the companion flag makes it run
        // once across all instances.
        if (!initialised) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions(),
            )
            initialised = true
        }
        // Specs with an empty URL list are dropped; username and credential are set only when
        // present.
        val servers = ice.filter { it.urls.isNotEmpty() }.map { spec ->
            PeerConnection.IceServer.builder(spec.urls).apply {
                spec.username?.let { setUsername(it) }
                spec.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        // Continual gathering keeps producing candidates after network changes, and each one is
        // sent through onIceCandidate.
        val rtcConfig = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }

        // Switch to communication mode for the call; the previous mode is
        // restored in stop().
        previousMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = speakerOn

        // Use the hardware echo canceller and noise suppressor where the
        // device has them.
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(
                JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported(),
            )
            .setUseHardwareNoiseSuppressor(
                JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported(),
            )
            .createAudioDeviceModule()
        // Kept at once, as is the factory, so stop() releases them even if setup fails below.
        this.adm = adm

        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
        factory = f
        val connection = f.createPeerConnection(rtcConfig, observer)
            ?: throw IllegalStateException("peer connection")
        // The track takes its enabled state from micOn and joins stream id "duel"; its audio
        // source asks for echo cancellation, noise suppression, gain control and a high-pass
        // filter.
        if (withMic) {
            val constraints = MediaConstraints()
            listOf(
                "googEchoCancellation",
                "googNoiseSuppression",
                "googAutoGainControl",
                "googHighpassFilter",
            ).forEach {
                constraints.mandatory.add(MediaConstraints.KeyValuePair(it, "true"))
            }
            val src = f.createAudioSource(constraints)
            source = src
            val t = f.createAudioTrack("duel-audio", src)
            t.setEnabled(micOn)
            connection.addTrack(t, listOf("duel"))
            track = t
        } else {
            // No mic: still take the peer's audio.
            connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                recvOnlyTransceiverInit(),
            )
        }
        pc = connection
    }

    /**
     * A receive-only audio transceiver makes the negotiated session carry the peer's audio even
     * though nothing is sent.
     */
    private fun recvOnlyTransceiverInit(): RtpTransceiver.RtpTransceiverInit =
        RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
        )

    /**
     * WebRTC calls these methods on its own threads, so each handler relaunches into scope before
     * touching state.
     */
    private val observer = object : PeerConnection.Observer {
        // Candidates are sent one at a time as they are gathered; the receiver buffers any that
        // arrive before its remote description.
        override fun onIceCandidate(c: IceCandidate) {
            scope.launch {
                send("candidate", JSONObject()
                    .put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid)
                    .put("sdpMLineIndex", c.sdpMLineIndex))
            }
        }
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            scope.launch {
                when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        phase = Phase.Connected
                        peerMuted = false
                    }
                    // The Off check keeps a callback that arrives after stop() from overwriting
                    // Off.
                    PeerConnection.PeerConnectionState.FAILED -> {
                        if (phase != Phase.Off) {
                            phase = Phase.Failed
                            pc?.restartIce()
                        }
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        // Treat a disconnect as a reconnect in progress.
                        if (phase != Phase.Off) phase = Phase.Connecting
                    }
                    else -> {}
                }
            }
        }
        // The remaining callbacks are unused; call state is tracked only through
        // onConnectionChange.
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
    }

    /**
     * Polls every 600 ms while connecting or failed, and every 2000 ms once connected. A failed
     * fetch yields null and waits for the next round. lastSignal advances before handle runs, so a
     * signal that throws is not fetched again.
     */
    private suspend fun pollLoop() {
        while (scope.isActive && phase != Phase.Off) {
            val signals = runCatching { api.duelSignals(roomId, lastSignal) }.getOrNull()
            signals?.forEach { s ->
                lastSignal = maxOf(lastSignal, s.id)
                runCatching { handle(s.kind, JSONObject(s.payload)) }
            }
            delay(if (phase == Phase.Connected) 2000 else 600)
        }
    }

    /**
     * An offer reaching the host or an answer reaching the joiner is ignored. Missing fields
     * default to "" for sdpMid, 0 for sdpMLineIndex and false for muted, while a missing sdp or
     * candidate throws.
     */
    private suspend fun handle(kind: String, json: JSONObject) {
        when (kind) {
            "offer" -> if (!isHost) {
                setRemote(SessionDescription(
                    SessionDescription.Type.OFFER, json.getString("sdp")))
                val answer = createSdp(offer = false)
                send("answer", JSONObject().put("sdp", answer.description))
            }
            "answer" -> if (isHost) setRemote(SessionDescription(
                SessionDescription.Type.ANSWER, json.getString("sdp")))
            "candidate" -> {
                val c = IceCandidate(
                    json.optString("sdpMid"),
                    json.optInt("sdpMLineIndex"),
                    json.getString("candidate"))
                if (remoteSet) pc?.addIceCandidate(c) else pending += c
            }
            "mute" -> peerMuted = json.optBoolean("muted")
            "bye" -> peerMuted = true
        }
    }

    /**
     * Failures are dropped here, so callers never see an error and a lost signal is not resent.
     */
    private suspend fun send(kind: String, payload: JSONObject) {
        runCatching { api.duelSignal(roomId, kind, payload.toString()) }
    }

    /**
     * Turns WebRTC's callback API into two suspending steps: create the offer or answer, then
     * apply it as the local description. Throws if pc is null or either step reports failure; the
     * returned description is what the caller sends.
     */
    private suspend fun createSdp(offer: Boolean): SessionDescription {
        val connection = pc ?: throw IllegalStateException("no pc")
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        val sdp = suspendCoroutine { cont ->
            val obs = object : SimpleSdp() {
                override fun onCreateSuccess(d: SessionDescription) = cont.resume(d)
                override fun onCreateFailure(error: String?) =
                    cont.resumeWithException(IllegalStateException(error))
            }
            if (offer) connection.createOffer(obs, constraints) else connection.createAnswer(obs, constraints)
        }
        suspendCoroutine { cont ->
            connection.setLocalDescription(object : SimpleSdp() {
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(error: String?) =
                    cont.resumeWithException(IllegalStateException(error))
            }, sdp)
        }
        return sdp
    }

    /**
     * Returns quietly when pc is null. On failure the exception propagates and remoteSet stays
     * false, so candidates keep buffering.
     */
    private suspend fun setRemote(sdp: SessionDescription) {
        val c = pc ?: return
        suspendCoroutine { cont ->
            c.setRemoteDescription(object : SimpleSdp() {
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(error: String?) =
                    cont.resumeWithException(IllegalStateException(error))
            }, sdp)
        }
        remoteSet = true
        // Buffered candidates are applied in the order they arrived, then the buffer is emptied.
        pending.forEach { c.addIceCandidate(it) }
        pending.clear()
    }

    /**
     * No-op base, so each use overrides only the success and failure callbacks it needs.
     */
    private open class SimpleSdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    companion object {
        private var initialised = false
    }
}
