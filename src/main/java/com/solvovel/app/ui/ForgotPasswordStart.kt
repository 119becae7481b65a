/*
 * Requests a new reset code for the entered identifier and sets a localized resent notice only if
 * the call returns without throwing.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun forgotPasswordStart(
    lang: String,
    email: MutableState<String>,
    vm: AppViewModel,
    notice: MutableState<String>
) {
    forgotPasswordPost(vm, lang, "pw_reset_start", JSONObject().put("identifier", email.value))
    notice.value = L(lang,
        "Код қайта жіберілді",
        "Код отправлен повторно",
        "Code sent again")
}
