/*
 * Sends the pending address and the typed code for verification, stores the confirmed address the
 * reply returns, and moves the dialog to step 2.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun verifyEmailCode(
    pending: MutableState<String>,
    code: MutableState<String>,
    vm: AppViewModel,
    lang: String,
    current: MutableState<String?>,
    step: MutableState<Int>,
) {
    val r = emailDialogPost(
        vm, lang, "email_verify",
        JSONObject().put("email", pending.value).put("code", code.value),
    )
    // An empty value or the literal "null" means no confirmed address.
    val e = r.optString("email").ifEmpty { null }
    current.value = if (e == null || e == "null") null else e
    // Step 2 is set even when the reply confirmed no address.
    step.value = 2
}
