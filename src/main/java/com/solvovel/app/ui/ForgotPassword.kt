package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Posts one step of the password reset and returns the reply; [lang] goes along so that the
 * server words its code message in the user's language. A failure throws with the server's code.
 */
internal suspend fun forgotPasswordPost(vm: AppViewModel, lang: String, action: String, body: JSONObject): JSONObject =
    vm.api.call(action, "POST", body.put("lang", lang))

/** Clears the error and the notice, then shows [to]. */
internal fun goToStep(error: MutableState<String>, notice: MutableState<String>, step: MutableState<ForgotPasswordStep>, to: ForgotPasswordStep) {
    error.value = ""
    notice.value = ""
    step.value = to
}

/** The text for a failed reset step: the server's codes get their own words, the rest a general one. */
internal fun recoveryError(lang: String, e: Throwable): String = when (e.message) {
    "token" -> L(lang, "Сілтеменің мерзімі өтті, қайта бастаңыз", "Срок действия истёк, начните заново", "This reset has expired, start again")
    "code" -> L(lang, "Код дұрыс емес", "Неверный код", "Wrong code")
    else -> L(lang, "Болмады, қайталап көріңіз", "Не получилось, попробуйте ещё раз", "That did not work, try again")
}
