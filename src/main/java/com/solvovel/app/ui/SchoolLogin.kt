/*
 * Signs a school in with the trimmed login and raw password, then loads its students; busy stays
 * true until both finish, and failures show a localized error.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Sign in with school login + password, then load the account's students.
internal suspend fun schoolLogin(
    busy: MutableState<Boolean>,
    model: AppViewModel,
    username: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    data: MutableState<SchoolData?>,
    months: MutableState<Int>,
    lang: String,
    isError: MutableState<Boolean>
) {
    busy.value = true
    val result = runCatching {
        val body = JSONObject()
            .put("username", username.value.trim())
            .put("password", password.value)
        model.api.call("school_login", "POST", body)
    }
    result.onSuccess {
        // The password is wiped only after success; the username stays filled.
        password.value = ""
        message.value = null
        // Immediately load the cabinet list.
        loadSchoolCabinet(loading, model, data, months)
    }
    // The exception's message, or an empty string, goes to friendly for display.
    result.onFailure { message.value = friendly(lang, it.message ?: ""); isError.value = true }
    busy.value = false
}
