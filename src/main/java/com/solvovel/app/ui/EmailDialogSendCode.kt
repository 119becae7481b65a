/*
 * Posts a verification-code request for the lowercased email, then records that address as
 * pending, clears the code and opens step 1.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendEmailCode(
    email: MutableState<String>,
    vm: AppViewModel,
    lang: String,
    pending: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<Int>,
) {
    val em = email.value.lowercase()
    // If this post throws, the pending address, code and step keep their old values.
    emailDialogPost(vm, lang, "email_send_code", JSONObject().put("email", em))
    pending.value = email.value.lowercase()
    code.value = ""
    step.value = 1
}
