/*
 * Sends the identifier and code to be checked, keeps the returned token, empties both password
 * fields and moves to NewPassword; if the request throws, none of this state changes.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun forgotPasswordVerify(
    email: MutableState<String>,
    code: MutableState<String>,
    vm: AppViewModel,
    lang: String,
    token: MutableState<String>,
    pw1: MutableState<String>,
    pw2: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    step: MutableState<ForgotPasswordStep>
) {
    val body = JSONObject().put("identifier", email.value).put("code", code.value)
    val response = forgotPasswordPost(vm, lang, "pw_reset_verify", body)
    // optString gives an empty string when the response has no token.
    token.value = response.optString("token")
    pw1.value = ""
    pw2.value = ""
    goToStep(error, notice, step, ForgotPasswordStep.NewPassword)
}
