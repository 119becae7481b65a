/*
 * Wraps one JSON-over-HTTP endpoint, where the "action" query parameter picks the operation, and
 * maps the replies into dashboard, quiz and result models. Every public method goes through call,
 * which runs the request on the IO dispatcher and parses the reply as a JSON object. call throws
 * ApiException if the reply cannot be parsed or if the status is not 2xx. A 401 on any action
 * other than "auth" also invokes onUnauthorized first.
 */
package com.solvovel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PddApi(
    private val cookies: SessionCookieJar,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Every request goes through this client, so it uses the same cookie jar as every other call.
     */
    val http = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    fun shareSessionWithWebView() = cookies.shareWithWebView()

    /**
     * Returns null when the reply has no "dashboard" object, whereas dashboard() throws in that
     * case.
     */
    suspend fun bootstrap(): Dashboard? = call("bootstrap").optJSONObject("dashboard")?.toDashboard()

    suspend fun auth(username: String, password: String, register: Boolean): Dashboard =
        call("auth", "POST", JSONObject()
            .put("username", username)
            .put("password", password)
            .put("mode", if (register) "register" else "login")).getJSONObject("dashboard").toDashboard()

    suspend fun dashboard(): Dashboard =
        call("dashboard").getJSONObject("dashboard").toDashboard()

    suspend fun submitPayment(plan: String, payer: String): Dashboard =
        call("payment_submit", "POST", JSONObject().put("plan", plan).put("payer_name", payer))
            .getJSONObject("dashboard").toDashboard()

    suspend fun logout() {
        // If this call throws, the next line is skipped and the cookies are kept.
        call("logout", "POST")
        cookies.clear()
    }

    suspend fun quiz(restart: Boolean = false, real: Boolean = false): QuizPayload {
        // real only counts with restart: (true, true) sends restart=1&real=1, while (false, true)
        // sends no extra parameters.
        val params = if (restart) buildMap {
            put("restart", "1")
            if (real) put("real", "1")
        } else emptyMap()
        val data = call("quiz", query = params)

        // Keys are parsed as Int, so a saved key "3" becomes 3 to Picked(position, correct); a
        // non-numeric key throws NumberFormatException.
        val answers = data.optJSONObject("answers")?.let { saved ->
            saved.keys().asSequence().associate {
                val item = saved.getJSONObject(it)
                it.toInt() to Picked(item.getInt("position"), item.getBoolean("correct"))
            }
        } ?: emptyMap()

        return QuizPayload(
            questions = data.optJSONArray("questions").objects().map { it.toQuestion() },
            index = data.optInt("index"),
            answers = answers,
        )
    }

    suspend fun mistakes(): List<Question> =
        call("mistakes").optJSONArray("questions").objects().map { it.toQuestion() }

    suspend fun answer(questionId: Int, position: Int, index: Int, mistakesMode: Boolean): Boolean =
        call("answer", "POST", JSONObject()
            .put("question_id", questionId)
            .put("position", position)
            .put("index", index)
            .put("mode", if (mistakesMode) "mistakes" else "quiz"))
            .getBoolean("correct")

    suspend fun saveProgress(index: Int) {
        call("progress", "POST", JSONObject().put("index", index))
    }

    suspend fun finish(answers: List<Triple<Int, Int, Int>> = emptyList()): FinishResult {
        // Each triple is destructured as (index, questionId, position); an empty list still sends
        // "answers": [].
        val body = JSONObject().put("answers", JSONArray().also { arr ->
            answers.forEach { (index, questionId, position) ->
                arr.put(JSONObject()
                    .put("index", index)
                    .put("question_id", questionId)
                    .put("position", position))
            }
        })
        val data = call("finish", "POST", body)
        return FinishResult(data.getInt("score"), data.getInt("total"), data.getBoolean("passed"))
    }

    internal suspend fun call(
        action: String,
        method: String = "GET",
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        params: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = BASE_URL.toHttpUrl().newBuilder().addQueryParameter("action", action).apply {
            (query + params).forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "PDDTestOnline-Android/2.0")
            .method(method, if (method == "GET") null
                else (body ?: JSONObject()).toString().toRequestBody(JSON_TYPE.toMediaType()))
            .build()

        // use closes the response even when parsing or the status check throws.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Parsing comes before the status check, so a non-JSON error page surfaces only its
            // HTTP code, and onUnauthorized is skipped.
            val json = try {
                JSONObject(text)
            } catch (_: JSONException) {
                throw ApiException("Деректі оқу қатесі (${response.code}).")
            }
            // A rejected session outside of login lets the app react (e.g. sign out)
            if (response.code == 401 && action != "auth") onUnauthorized()
            // Prefers the server's "error" text and falls back to, for example, "HTTP 500" when
            // that text is absent or empty.
            if (!response.isSuccessful) throw ApiException(json.optString("error").ifEmpty { "HTTP ${response.code}" })
            json
        }
    }

    private companion object {
        // The system property pdd.server (e.g. http://127.0.0.1:8080) points the app at another server.
        val BASE_URL get() = System.getProperty("pdd.server")?.let { "$it/api/mobile.php" } ?: "https://pddtest.example/api/mobile.php"
        const val JSON_TYPE = "application/json; charset=utf-8"
    }
}
