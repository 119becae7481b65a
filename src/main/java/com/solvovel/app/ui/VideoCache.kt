/*
 * Keeps quiz videos in a folder under the app cache, one file per link key. get returns a stored
 * file or downloads it while holding a per-key Mutex, so two callers never fetch the same video at
 * once. prefetch starts background downloads, at most two running together, and skips keys already
 * stored or queued. trim then deletes the oldest files until the folder fits the size cap.
 */
package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object VideoCache {
    /**
     * 600 MiB, that is 629,145,600 bytes, counted over .mp4 files only.
     */
    private const val MAX_BYTES = 600L * 1024 * 1024

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only prefetch passes through this gate, so direct get calls are not limited by it.
     */
    private val gate = Semaphore(2)
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val queued = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun dir(context: Context) = File(context.cacheDir, "quiz-video").apply { mkdirs() }

    // media.php links are keyed by their q and t parameters, other links by the URL without its query.
    fun key(url: String): String {
        val uri = Uri.parse(url)
        val stable = if (uri.path?.endsWith("media.php") == true) {
            "media:${uri.getQueryParameter("q")}:${uri.getQueryParameter("t")}"
        } else {
            url.substringBefore('?')
        }
        // The 64-character hex digest becomes the file name, so links differing only in other
        // query parameters share one file.
        val bytes = MessageDigest.getInstance("SHA-256").digest(stable.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    suspend fun get(context: Context, client: OkHttpClient, url: String): QuizVideoStateBox {
        val file = File(dir(context), "${key(url)}.mp4")
        // A missing or empty file has length 0 and counts as not cached.
        if (file.length() > 0L) {
            // Touching the time on each hit is what makes trim evict the least recently used files
            // first.
            file.setLastModified(System.currentTimeMillis())
            return QuizVideoStateBox.Ready(file)
        }
        val lock = locks.getOrPut(key(url)) { Mutex() }
        return lock.withLock {
            // Checked again because another caller may have finished the same download while this
            // one waited for the lock.
            if (file.length() > 0L) QuizVideoStateBox.Ready(file)
            else download(client, url, file)
        }
    }

    fun prefetch(context: Context, client: OkHttpClient, urls: List<String>) {
        val app = context.applicationContext
        urls.distinct().forEach { url ->
            val id = key(url)
            val file = File(dir(app), "$id.mp4")
            // Set.add returns false when the key is already queued, so duplicate links are
            // skipped.
            if (file.length() > 0L || !queued.add(id)) return@forEach
            scope.launch {
                try {
                    gate.acquire()
                    try {
                        runCatching { get(app, client, url) }
                    } finally {
                        gate.release()
                    }
                } finally {
                    // Cleared even after a failure, so a later prefetch can queue this key again.
                    queued.remove(id)
                }
            }
        }
        scope.launch { trim(app) }
    }

    private fun download(client: OkHttpClient, url: String, target: File): QuizVideoStateBox {
        // The body goes to a .part file and is renamed only when complete, so the .mp4 never has a
        // nonzero length while partly written.
        val temp = File(target.parentFile, "${target.nameWithoutExtension}.part")
        return FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build())).use { response ->
            if (response.code == 404) return QuizVideoStateBox.Missing
            if (!response.isSuccessful) return QuizVideoStateBox.Failed
            val body = response.body ?: return QuizVideoStateBox.Failed
            temp.outputStream().use { body.byteStream().copyTo(it) }
            if (temp.renameTo(target)) QuizVideoStateBox.Ready(target) else QuizVideoStateBox.Failed
        }
    }

    private fun trim(context: Context) {
        val files = dir(context).listFiles().orEmpty().filter { it.isFile && it.extension == "mp4" }
        var size = files.sumOf { it.length() }
        if (size <= MAX_BYTES) return
        // Oldest first: at 650 MiB, deleting a 30 MiB file leaves 620, and a 40 MiB file after it
        // leaves 580, where the loop stops.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (size <= MAX_BYTES) return
            size -= file.length()
            file.delete()
        }
    }
}
