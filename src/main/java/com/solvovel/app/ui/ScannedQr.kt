/*
 * Sorts scanned QR text into a web-login token, a friend's user id or Unknown, trying the prefixed
 * token form first.
 */
package com.solvovel.app.ui

import android.net.Uri

internal sealed interface ScannedQr {
    /** Token for logging in to the web account. */
    data class WebLogin(val token: String) : ScannedQr
    data class Friend(val userId: Int) : ScannedQr
    data object Unknown : ScannedQr

    companion object {
        fun parse(text: String): ScannedQr {
            val t = text.trim()
            // The token counts only when exactly 48 characters follow the prefix.
            if (t.startsWith("pddqr:") && t.length == "pddqr:".length + 48) {
                return WebLogin(t.removePrefix("pddqr:"))
            }
            val u = runCatching { Uri.parse(t) }.getOrNull()?.takeIf {
                it?.host?.endsWith("quizsite.example") == true
            }
            val uid = u?.getQueryParameter("user_id")?.toIntOrNull()
            // An absent, non-numeric, zero or negative user_id yields Unknown.
            return if (uid != null && uid > 0) Friend(uid) else Unknown
        }
    }
}
