/*
 * Records mono AAC audio from the microphone into a cache file and hands it back as a base64 data
 * URI with its duration. A non-null recorder marks a recording in progress: start() sets it,
 * level() and elapsedSeconds() can be polled meanwhile, and finish() or cancel() clear it along
 * with the file field. start() must come first, since finish() without it returns null.
 */
package com.solvovel.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import java.io.File

/** Records a voice note into an M4A/AAC file in the app cache. */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null
    /**
     * maxAmplitude is scaled so that 12000 reaches full level, then clamped: 6000 gives 0.5 and
     * 30000 gives 1. A recorder that throws reads as 0.
     */
    fun level(): Float = runCatching { (recorder?.maxAmplitude ?: 0) / 12000f }
        .getOrDefault(0f).coerceIn(0f, 1f)
    fun elapsedSeconds(): Int =
        if (recorder == null) 0 else ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    fun start(): Boolean = runCatching {
        val f = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        // Kept at once, so that a failure below is released and deleted by cancel(), which also
        // leaves isRecording false.
        recorder = rec; file = f
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setAudioSamplingRate(44100)
        rec.setAudioChannels(1)
        rec.setAudioEncodingBitRate(64000)
        rec.setOutputFile(f.absolutePath)
        rec.prepare()
        rec.start()
        startedAt = System.currentTimeMillis()
        true
    }.getOrElse { cancel(); false }

    /** Stop and return (data-URI, milliseconds) or null on failure. */
    fun finish(): Pair<String, Int>? {
        val rec = recorder ?: return null
        // The duration is taken before stop(), and a failed stop() still goes on to release() and
        // clears the recorder.
        val ms = (System.currentTimeMillis() - startedAt).toInt()
        val ok = runCatching { rec.stop(); true }.getOrElse { false }
        runCatching { rec.release() }
        recorder = null
        val f = file; file = null
        if (!ok || f == null) return null
        val bytes = runCatching { f.readBytes() }.getOrNull()
        f.delete()
        if (bytes == null || bytes.isEmpty()) return null
        // NO_WRAP keeps the encoded data free of line breaks inside the data URI.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:audio/mp4;base64,$b64" to ms
    }

    fun cancel() {
        // Each call is wrapped, so a recorder that never started or failed during setup is still
        // released.
        recorder?.let { runCatching { it.stop() }; runCatching { it.release() } }
        recorder = null
        file?.delete(); file = null
    }
}
