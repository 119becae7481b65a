/*
 * Asks the server to unlink Telegram and applies the returned state to the screen fields; a failed
 * request is dropped silently and leaves every field unchanged.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun telegramUnlink(
    notices: MutableState<List<ServerNotice>>,
    linked: MutableState<Boolean?>,
    username: MutableState<String?>,
    loaded: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    vm: AppViewModel,
    lang: String
) {
    (runCatching { postTelegram(vm, lang, "tg_unlink") }).onSuccess {
        applyTelegramState(notices, linked, username, loaded, waiting, it)
    }
}
