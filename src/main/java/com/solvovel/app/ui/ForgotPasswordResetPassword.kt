/*
 * Sets a new password using the reset token and both password entries, moving to Done on success;
 * errors other than a rejected token are rethrown to the caller.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun resetPassword(
    lang: String,
    token: MutableState<String>,
    pw1: MutableState<String>,
    pw2: MutableState<String>,
    vm: AppViewModel,
    error: MutableState<String>,
    notice: MutableState<String>,
    step: MutableState<ForgotPasswordStep>,
) {
    try {
        // Both password entries are sent as typed, and this function does not check that they
        // match.
        forgotPasswordPost(
            vm, lang, "pw_reset_set",
            JSONObject()
                .put("token", token.value)
                .put("password", pw1.value)
                .put("password2", pw2.value),
        )
        goToStep(error, notice, step, ForgotPasswordStep.Done)
    } catch (e: Throwable) {
        // A rejected token shows the error briefly and restarts from the email step.
        if (e.message == "token") {
            error.value = recoveryError(lang, e)
            delay(1500)
            goToStep(error, notice, step, ForgotPasswordStep.Email)
        } else throw e
    }
}
