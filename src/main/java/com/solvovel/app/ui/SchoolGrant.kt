/*
 * Sends a grant for the typed student, then turns the server's reply into a localized message and
 * reloads the list; any failure becomes an error message instead.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Grant a student account, choosing months, and reload the list.
internal suspend fun schoolGrant(
    busy: MutableState<Boolean>,
    model: AppViewModel,
    student: MutableState<String>,
    months: MutableState<Int>,
    studentPass: MutableState<String>,
    lang: String,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<SchoolData?>
) {
    busy.value = true
    // Any exception from building or sending the request goes to onFailure below, so busy is reset
    // on either path.
    val result = runCatching {
        val body = JSONObject()
            .put("username", student.value.trim())
            .put("months", months.value)
            .put("password", studentPass.value)
        model.api.call("school_grant", "POST", body)
    }
    result.onSuccess {
        // The suffix is added only when the reply's created flag is true.
        val how = if (it.optBoolean("created")) {
            " (" + L(lang, "жаңа аккаунт", "новый аккаунт", "new account") + ")"
        } else {
            ""
        }
        message.value =
            L(lang, "Доступ берілді", "Доступ выдан", "Access granted") +
                ": " + it.optString("username") + " · " + it.optInt("months") + " " +
                L(lang, "ай", "мес.", "mo") + how + " · " +
                L(lang, "қалды", "осталось", "left") + ": " + it.optInt("remaining")
        isError.value = false
        // Inputs are cleared only on success, so a failed grant keeps what was typed.
        student.value = ""
        studentPass.value = ""
        // Refresh the list.
        loadSchoolCabinet(loading, model, data, months)
    }
    result.onFailure { message.value = friendly(lang, it.message ?: ""); isError.value = true }
    busy.value = false
}
