/*
 * Starts a password reset by posting the lowercased email as the identifier, then stores that
 * lowercase form, clears the code and moves to the Code step.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun startPasswordReset(
    email: MutableState<String>,
    vm: AppViewModel,
    lang: String,
    code: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    step: MutableState<ForgotPasswordStep>,
) {
    val em = email.value.lowercase()
    // If this post throws, the email, code and step keep their previous values.
    forgotPasswordPost(vm, lang, "pw_reset_start", JSONObject().put("identifier", em))
    email.value = email.value.lowercase()
    code.value = ""
    goToStep(error, notice, step, ForgotPasswordStep.Code)
}
