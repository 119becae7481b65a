// Stand-in for com.google.firebase.perf (Firebase Performance Monitoring), whose artifact is not
// served to this build. It sends nothing: each request it runs is timed and the result is only
// kept in memory.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

/** Runs OkHttp calls and keeps a network trace of each one. */
object FirebasePerfOkHttpClient {
    /** One timed request: the URL, method, response code (null if it failed) and duration. */
    internal class NetworkTrace(val url: String, val method: String, val responseCode: Int?, val durationMs: Long)

    private val recorded = ArrayList<NetworkTrace>()


    @JvmStatic
    fun execute(call: Call): Response {
        val request = call.request()
        val start = System.nanoTime()
        var code: Int? = null
        try {
            return call.execute().also { code = it.code }
        } finally {
            val trace = NetworkTrace(request.url.toString(), request.method, code, (System.nanoTime() - start) / 1_000_000)
            synchronized(recorded) { recorded += trace }
        }
    }
}
