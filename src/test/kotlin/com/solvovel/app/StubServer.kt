package com.solvovel.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Runs stubs/server.py for a test class and points the app at it (the pdd.server setting). [api]
 * talks to it as a second phone would, with a cookie of its own.
 */
class StubServer(private vararg val args: String) {
    lateinit var url: String
    private var process: Process? = null

    fun start(port: Int = 0): StubServer {
        val p = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "$port") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = p.inputStream.bufferedReader().readLine() ?: error("the stub server did not start")
        process = p
        url = line.substringAfter("listening on ").trim()
        System.setProperty("pdd.server", url)
        return this
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    /** A new server on the same port: every account and session is gone. */
    fun restart() {
        stop()
        start(url.substringAfterLast(':').toInt())
    }

    /** One action as another client; returns the reply and keeps the session in [Client.cookie]. */
    inner class Client {
        var cookie: String? = null

        fun call(action: String, body: JSONObject? = null, query: String = ""): JSONObject {
            val c = URL("$url/api/mobile.php?action=$action$query").openConnection() as HttpURLConnection
            cookie?.let { c.setRequestProperty("Cookie", it) }
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
            return JSONObject(stream.bufferedReader().readText())
        }

        fun register(name: String, password: String = "secret1") = call("auth", JSONObject()
            .put("username", name).put("password", password).put("mode", "register"))

        fun login(name: String, password: String = "secret1") = call("auth", JSONObject()
            .put("username", name).put("password", password).put("mode", "login"))
    }
}
