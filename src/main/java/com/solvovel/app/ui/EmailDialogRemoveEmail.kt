/*
 * Removes the email on the server, then clears both address states and returns the dialog to step
 * 0.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun removeEmail(
    vm: AppViewModel,
    lang: String,
    current: MutableState<String?>,
    email: MutableState<String>,
    step: MutableState<Int>,
) {
    emailDialogPost(vm, lang, "email_remove")
    current.value = null
    email.value = ""
    step.value = 0
}
