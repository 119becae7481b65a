/*
 * Starts Telegram linking by getting a URL from the server, opening it and setting waiting; a
 * failed request shows a localized retry message instead.
 */
package com.solvovel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun telegramLinkStart(
    error: MutableState<String?>,
    vm: AppViewModel,
    lang: String,
    context: Context,
    waiting: MutableState<Boolean>
) {
    error.value = null
    val r = runCatching { postTelegram(vm, lang, "tg_link_start") }
    r.onSuccess {
        val deepLink = it.optString("url")
        if (deepLink.isNotEmpty()) {
            // If the link can't be opened, for example because no app handles it, the error is
            // ignored and waiting is still set.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))) }
            waiting.value = true
        }
    }
    r.onFailure {
        error.value = L(
            lang,
            "Қазір қосу мүмкін емес, кейінірек қайталаңыз",
            "Сейчас подключить нельзя, повторите позже",
            "Cannot connect right now, try again later"
        )
    }
}
