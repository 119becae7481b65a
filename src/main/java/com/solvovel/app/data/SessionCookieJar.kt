/*
 * Keeps OkHttp cookies in one list, guarded by the jar's lock, and mirrors that list into private
 * preferences that each new instance reloads. Every save or clear rewrites the whole stored set,
 * and shareWithWebView copies the unexpired cookies into the WebView cookie manager.
 */
package com.solvovel.app.data

import android.content.Context
import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class SessionCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val cookies = mutableListOf<Cookie>()

    init {
        // Stored strings are parsed against SITE, and any string that OkHttp cannot parse yields
        // null and is dropped.
        prefs.getStringSet(KEY_COOKIES, emptySet())?.forEach { cookie ->
            Cookie.parse(SITE, cookie)?.let(cookies::add)
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            // Any cookie with the same name and path is replaced, so the newest value wins.
            this.cookies.removeAll { it.name == cookie.name && it.path == cookie.path }
            this.cookies += cookie
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies leave memory here but stay in preferences until the next save or clear.
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun shareWithWebView() {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        cookies.filter { it.expiresAt >= System.currentTimeMillis() }.forEach { cookie ->
            manager.setCookie(SITE.toString(), cookie.toString())
        }
        manager.flush()
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        persist()
    }

    private fun persist() {
        prefs.edit().putStringSet(KEY_COOKIES, cookies.map(Cookie::toString).toSet()).apply()
    }

    private companion object {
        const val KEY_COOKIES = "cookies"
        /**
         * This is a getter, so the system property is read on every use and gets a trailing slash.
         */
        val SITE: HttpUrl get() = (System.getProperty("pdd.server")?.let { "$it/" } ?: "https://quizsite.example/").toHttpUrl()
    }
}
