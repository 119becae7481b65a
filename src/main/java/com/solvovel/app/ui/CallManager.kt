/*
 * Runs a one-to-one audio call as a state machine, publishing its state through Compose state and
 * carrying signalling over API calls while the audio itself goes over a WebRTC peer connection. A
 * call begins either in pollIncoming, on the callee side in Ringing, or in startCall, on the
 * caller side in Calling; both then start runPoll. Every 600 ms runPoll fetches the call status
 * and any new signals and passes each signal to handle. The caller builds its peer and sends an
 * offer right after call_start, while the callee builds its peer in accept and answers the offer
 * once it has been polled. Teardown goes through finish, which releases ringing, jobs, WebRTC
 * objects and audio routing before reset returns the manager to Idle.
 */
package com.solvovel.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.solvovel.app.data.PddApi
import java.util.concurrent.CancellationException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * One-to-one voice calls (audio only).
 *
 * Signalling goes through [PddApi] and the actual media flows peer-to-peer over
 * WebRTC. The Compose UI observes [phase] and friends directly.
 */
class CallManager(
    private val app: Application,
    private val api: PddApi,
    private val scope: CoroutineScope,
    private val language: () -> String,
) {
    /**
     * Phases move from Idle to Calling (caller) or Ringing (callee), then through Connecting to
     * Active, then to Ended and back to Idle; Ended is skipped when finish gets an empty message.
     */
    enum class Phase { Idle, Calling, Ringing, Connecting, Active, Ended }

    /**
     * These are observable by the UI, but their setters are private, so only this class's own flow
     * changes them.
     */
    var phase by mutableStateOf(Phase.Idle); private set
    var peerName by mutableStateOf(""); private set
    var peerAvatar by mutableStateOf<String?>(null); private set
    var statusText by mutableStateOf(""); private set
    var seconds by mutableIntStateOf(0); private set
    var muted by mutableStateOf(false); private set
    var speaker by mutableStateOf(false); private set

    /**
     * A callId of 0 means there is no server-side call; accept, hangUp, send and the poll loop all
     * check for it.
     */
    private var callId = 0
    private var isCaller = false
    /**
     * Holds the highest signal id seen so far and is sent as "since", so each poll returns only
     * newer signals.
     */
    private var lastSignal = 0
    /**
     * Makes finish run only once per call and stops the poll loop; only reset clears it.
     */
    private var finishing = false

    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var track: AudioTrack? = null
    private var source: AudioSource? = null
    private var pollJob: Job? = null
    private var timerJob: Job? = null
    /**
     * A remote candidate cannot be added before the remote description is set, so candidates are
     * queued in pending until setRemote flushes them.
     */
    private var remoteSet = false
    private val pending = mutableListOf<IceCandidate>()

    private var ringtone: Ringtone? = null
    private var vibrateJob: Job? = null

    /**
     * The AudioManager is looked up anew on every access.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Because this flag lives in the companion, it is shared by every CallManager in the process.
     */
    companion object {
        // WebRTC may only be initialised once per process.
        private var initialised = false
    }

    // ---- inbound ----------------------------------------------------------

    /** Starts ringing if there's a call waiting. */
    suspend fun pollIncoming() {
        if (phase != Phase.Idle) return
        // Any failure of the poll call is treated as "nothing waiting".
        val data = runCatching { api.call("call_poll") }.getOrNull() ?: return
        val incoming = data.optJSONObject("incoming") ?: return
        // Checked again because phase may have changed, for example through startCall, while the
        // poll call was suspended.
        if (phase != Phase.Idle) return
        val caller = incoming.getJSONObject("caller")
        callId = incoming.getInt("call_id")
        // The literal "null" check covers a JSON null read as text; a blank or null nickname falls
        // back to the username.
        peerName = caller.optString("nickname").takeUnless { it.isBlank() || it == "null" } ?: caller.optString("username")
        peerAvatar = caller.optString("avatar_url").takeIf { it.isNotBlank() && it != "null" }
        isCaller = false
        lastSignal = 0
        finishing = false
        phase = Phase.Ringing
        statusText = localize("Кіріс қоңырау", "Входящий звонок", "Incoming call")
        startRinging()
        // No peer exists until accept, so pollCall returns before reading signals and leaves
        // lastSignal at 0; the caller's offer is then fetched again once the peer is set up.
        runPoll()
    }

    // ---- outbound / actions ----------------------------------------------

    fun startCall(userId: Int, name: String, avatar: String?) {
        // A new call is only started from Idle; otherwise the request is ignored.
        if (phase != Phase.Idle) return
        peerName = name; peerAvatar = avatar
        isCaller = true; finishing = false; lastSignal = 0
        phase = Phase.Calling
        statusText = localize("Қосылуда…", "Соединение…", "Connecting…")
        scope.launch {
            try {
                val data = api.call("call_start", "POST", JSONObject().put("user_id", userId))
                // The user may have hung up while call_start was pending. In that case the call
                // is ended on the server and the result is not used.
                if (phase != Phase.Calling) { runCatching { api.call("call_end", "POST", JSONObject().put("call_id", data.getInt("call_id"))) }; return@launch }
                callId = data.getInt("call_id")
                statusText = localize("Қоңырау соғылуда…", "Вызов…", "Calling…")
                // The peer must exist before createOffer, because createOffer reads pc; polling
                // starts only after the offer has been sent.
                setupPeer(data.getJSONArray("ice_servers"))
                val offer = createOffer()
                send("offer", JSONObject().put("type", "offer").put("sdp", offer.description))
                runPoll()
            } catch (e: Exception) {
                // A failure is reported as busy when the exception message contains "busy" in any
                // case; notify is false because no call id was stored at this point.
                val busy = e.message?.contains("busy", true) == true
                finish(if (busy) localize("Желі бос емес", "Занято", "Busy") else localize("Қоңырау жасалмады", "Не удалось позвонить", "Could not start the call"), notify = false)
            }
        }
    }

    fun accept() {
        // Accepting needs a ringing call that has a server id.
        if (phase != Phase.Ringing || callId == 0) return
        stopRinging()
        phase = Phase.Connecting
        statusText = localize("Қосылуда…", "Соединение…", "Connecting…")
        scope.launch {
            try {
                val data = api.call("call_answer", "POST", JSONObject().put("call_id", callId))
                // A hang-up while call_answer was pending has ended the call already: no peer.
                if (phase != Phase.Connecting) return@launch
                setupPeer(data.getJSONArray("ice_servers"))
            } catch (e: Exception) {
                // notify = true makes finish tell the server call_end, since the call exists
                // there.
                finish(localize("Қосылу мүмкін болмады", "Не удалось соединиться", "Could not connect"), notify = true)
            }
        }
    }

    fun decline() = hangUp()

    fun hangUp() {
        // The id is captured first because finish with an empty message calls reset, which sets
        // callId to 0.
        val id = callId
        // When finishing is already set, the call has already ended through finish, so no second
        // call_end is sent.
        if (id != 0 && !finishing) scope.launch { runCatching { api.call("call_end", "POST", JSONObject().put("call_id", id)) } }
        finish("", notify = false)
    }

    /**
     * Before setupPeer there is no track; setupPeer then applies the current muted value to the
     * new track.
     */
    fun toggleMute() { muted = !muted; track?.setEnabled(!muted) }
    /**
     * setupPeer also applies the current speaker value when audio routing is set up.
     */
    fun toggleSpeaker() { speaker = !speaker; audio.isSpeakerphoneOn = speaker }

    // ---- signalling poll --------------------------------------------------

    private fun runPoll() {
        // Cancelling the previous job keeps at most one poll loop running.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                // The loop ends by itself once the call is cleared or finish has started.
                if (callId == 0 || finishing) break
                try {
                    pollCall()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that finish cancelling pollJob stops the loop;
                    // any other error is dropped and polling continues.
                    throw e
                } catch (_: Exception) {
                }
                delay(600)
            }
        }
    }

    private suspend fun pollCall() {
        val id = callId
        val data = runCatching { api.call("call_poll", query = mapOf("call_id" to id.toString(), "since" to lastSignal.toString())) }.getOrNull() ?: return
        // The response is discarded if the call changed while the request was pending.
        if (id != callId) return
        val call = data.optJSONObject("call")
        // The status "active" only moves a caller from Calling to Connecting; the terminal
        // statuses end the call with notify = false, because the server has already ended it.
        when (call?.optString("status")) {
            "active" -> if (isCaller && phase == Phase.Calling) { phase = Phase.Connecting; statusText = localize("Қосылуда…", "Соединение…", "Connecting…") }
            "missed", "ended", "declined" -> {
                val reason = call?.optString("reason")
                val msg = when (reason) {
                    "timeout" -> localize("Жауап жоқ", "Нет ответа", "No answer")
                    "cancelled" -> localize("Қоңырау тоқтатылды", "Звонок отменён", "Call cancelled")
                    "declined" -> localize("Қоңырау қабылданбады", "Звонок отклонён", "Call declined")
                    else -> localize("Қоңырау аяқталды", "Звонок завершён", "Call ended")
                }
                finish(msg, notify = false); return
            }
        }
        // Signals are left unread until a peer exists, so lastSignal does not advance past them.
        if (pc == null) return
        val signals = data.optJSONArray("signals") ?: return
        for (i in 0 until signals.length()) {
            val s = signals.getJSONObject(i)
            // For example, with lastSignal at 4 and signals 5 and 6, lastSignal becomes 6 and the
            // next poll asks since=6.
            lastSignal = maxOf(lastSignal, s.getInt("id"))
            val kind = s.getString("kind")
            // A payload that does not parse is skipped, yet its id has already been counted, so it
            // is not fetched again.
            val payload = runCatching { JSONObject(s.getString("payload")) }.getOrNull() ?: continue
            handle(kind, payload)
        }
    }

    private suspend fun handle(kind: String, payload: JSONObject) {
        when (kind) {
            "answer" -> if (isCaller) runCatching {
                setRemote(SessionDescription(SessionDescription.Type.ANSWER, payload.getString("sdp")))
            }.onFailure { finish(localize("Қосылу мүмкін болмады", "Не удалось соединиться", "Could not connect"), notify = true) }
            "ice" -> {
                // A missing sdpMLineIndex reads as 0 through optInt.
                val cand = IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"), payload.getString("candidate"))
                if (remoteSet) pc?.addIceCandidate(cand) else pending += cand
            }
            "offer" -> if (!isCaller && pc != null) try {
                setRemote(SessionDescription(SessionDescription.Type.OFFER, payload.getString("sdp")))
                val answer = createAnswer()
                send("answer", JSONObject().put("type", "answer").put("sdp", answer.description))
            } catch (_: Exception) {
                finish(localize("Қосылу мүмкін болмады", "Не удалось соединиться", "Could not connect"), notify = true)
            }
        }
    }

    /**
     * This does nothing while callId is 0, and a failed send is ignored.
     */
    internal suspend fun send(kind: String, payload: JSONObject) {
        val id = callId
        if (id == 0) return
        runCatching { api.call("call_signal", "POST", JSONObject().put("call_id", id).put("kind", kind).put("payload", payload.toString())) }
    }

    // ---- WebRTC -----------------------------------------------------------

    private suspend fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        when (state) {
            // Only the first CONNECTED starts the timer; later CONNECTED events while Active leave
            // the count running.
            PeerConnection.PeerConnectionState.CONNECTED -> { if (phase != Phase.Active) { phase = Phase.Active; statusText = ""; startTimer() } }
            PeerConnection.PeerConnectionState.FAILED -> finish(localize("Байланыс үзілді", "Соединение потеряно", "Connection lost"), true)
            // Give a dropped connection time to recover before ending the call
            PeerConnection.PeerConnectionState.DISCONNECTED -> { delay(10000); val current = pc?.connectionState(); if (current == PeerConnection.PeerConnectionState.DISCONNECTED || current == PeerConnection.PeerConnectionState.FAILED) finish(localize("Байланыс үзілді", "Соединение потеряно", "Connection lost"), true) }
            else -> Unit
        }
    }

    private fun setupPeer(iceData: JSONArray) {
        // Initialisation runs at most once per process, guarded by the companion flag.
        if (!initialised) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
            initialised = true
        }
        val servers = mutableListOf<PeerConnection.IceServer>()
        // Each entry needs a "urls" array, while "username" and "credential" are optional; an
        // entry with two URLs and a credential becomes one IceServer with both URLs and a
        // password.
        for (i in 0 until iceData.length()) {
            val obj = iceData.getJSONObject(i)
            val urlList = obj.getJSONArray("urls")
            val urls = (0 until urlList.length()).map { urlList.getString(it) }
            val builder = PeerConnection.IceServer.builder(urls)
            if (obj.has("username")) builder.setUsername(obj.optString("username"))
            if (obj.has("credential")) builder.setPassword(obj.optString("credential"))
            servers += builder.createIceServer()
        }
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Audio is switched to communication mode before media starts; finish restores
        // MODE_NORMAL.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = speaker

        // Each call gets a new factory, which finish disposes.
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // The observer callbacks re-enter the coroutine scope through launch, so the state changes
        // they cause run there.
        val peer = f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                scope.launch { sendIceCandidate(c) }
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                scope.launch { this@CallManager.onConnectionChange(state) }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        }) ?: throw IllegalStateException("peer connection")

        val source = f.createAudioSource(MediaConstraints())
        // The microphone track starts with the current mute state applied.
        val audioTrack = f.createAudioTrack("audio0", source).apply { setEnabled(!muted) }
        peer.addTrack(audioTrack, listOf("stream0"))

        // References are kept so that finish can dispose them; remoteSet and pending are reset for
        // the new peer.
        factory = f; pc = peer; track = audioTrack; this.source = source
        remoteSet = false; pending.clear()
        startService()
    }

    private suspend fun createOffer(): SessionDescription {
        val peer = pc ?: throw IllegalStateException("no pc")
        // Both offer and answer are created with OfferToReceiveAudio set to true.
        val constraints = MediaConstraints().apply { mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true") }
        // The coroutine suspends on cont, which is handed to the observer given to createOffer.
        val desc = suspendCoroutine<SessionDescription> { cont ->
            peer.createOffer(CreateOfferObserver(cont), constraints)
        }
        // The local description is set before the offer is returned and sent.
        setLocal(desc)
        return desc
    }

    private suspend fun createAnswer(): SessionDescription {
        val peer = pc ?: throw IllegalStateException("no pc")
        val constraints = MediaConstraints().apply { mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true") }
        val desc = suspendCoroutine<SessionDescription> { cont ->
            peer.createAnswer(CreateAnswerObserver(cont), constraints)
        }
        setLocal(desc)
        return desc
    }

    private suspend fun setLocal(desc: SessionDescription) {
        val peer = pc ?: throw IllegalStateException("no pc")
        suspendCoroutine<Unit> { cont -> peer.setLocalDescription(SetLocalObserver(cont), desc) }
    }

    private suspend fun setRemote(desc: SessionDescription) {
        val peer = pc ?: throw IllegalStateException("no pc")
        suspendCoroutine<Unit> { cont -> peer.setRemoteDescription(SetRemoteObserver(cont), desc) }
        // After the remote description is set, candidates are added directly, and those queued
        // meanwhile are flushed in arrival order.
        remoteSet = true
        for (c in pending) peer.addIceCandidate(c)
        pending.clear()
    }

    private fun startTimer() {
        // The seconds count restarts at 0 and then grows by one each second until finish cancels
        // timerJob.
        timerJob?.cancel(); seconds = 0
        timerJob = scope.launch { while (true) { delay(1000); seconds += 1 } }
    }

    // ---- ringing / service ------------------------------------------------

    private fun startRinging() {
        // A ringtone that cannot be found or played does not stop the call from ringing by
        // vibration.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(app, uri)
            ringtone?.play()
        } catch (_: Throwable) {}
        @Suppress("DEPRECATION")
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // The finally block cancels the vibrator when stopRinging or finish cancels this job.
        vibrateJob = scope.launch {
            try {
                vibrateRinging(vibrator)
            } finally {
                vibrator?.cancel()
            }
        }
    }

    private fun stopRinging() {
        // Errors from stopping the ringtone are ignored.
        runCatching { ringtone?.stop() }
        ringtone = null
        vibrateJob?.cancel(); vibrateJob = null
    }

    private fun startService() {
        // A failure to start the foreground service is ignored, and the call goes on.
        runCatching { ContextCompat.startForegroundService(app, Intent(app, CallService::class.java)) }
    }

    private fun stopService() {
        runCatching { app.stopService(Intent(app, CallService::class.java)) }
    }

    // ---- teardown ---------------------------------------------------------

    private fun finish(message: String, notify: Boolean) {
        // Later calls are no-ops until reset clears finishing.
        if (finishing) return
        finishing = true
        val id = callId
        // The server is told only when notify is set and a call id exists.
        if (notify && id != 0) scope.launch { runCatching { api.call("call_end", "POST", JSONObject().put("call_id", id)) } }
        stopRinging()
        pollJob?.cancel(); timerJob?.cancel()
        // The peer connection is closed and disposed, with its track and source, before its
        // factory is disposed. Errors are ignored so teardown always runs to the end.
        runCatching { pc?.close() }; runCatching { pc?.dispose() }; pc = null
        runCatching { track?.dispose() }; track = null; runCatching { source?.dispose() }; source = null
        runCatching { factory?.dispose() }; factory = null
        // These lines undo the audio routing set in setupPeer.
        audio.mode = AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = false
        stopService()
        // Mute and speaker are cleared so the next call starts unmuted on the earpiece.
        muted = false; speaker = false

        // An empty message, as from hangUp, resets at once; otherwise Ended shows the message for
        // 1400 ms before reset.
        if (message.isEmpty()) { reset(); return }
        phase = Phase.Ended
        statusText = message
        scope.launch { delay(1400); reset() }
    }

    private fun reset() {
        // Clearing finishing and callId here lets the next call start and stops any loop still
        // running.
        phase = Phase.Idle; callId = 0; seconds = 0; statusText = ""; peerName = ""; peerAvatar = null
        lastSignal = 0; finishing = false; remoteSet = false; pending.clear()
    }

    /**
     * "ru" and "en" select their text; any other language code gives the Kazakh text.
     */
    private fun localize(kz: String, ru: String, en: String): String = when (language()) {
        "ru" -> ru
        "en" -> en
        else -> kz
    }

    /**
     * Every SdpObserver callback is a no-op here; being open, a subclass can override only the
     * ones it needs.
     */
    internal open class SimpleSdp : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
