/*
 * Reports a user through vm.api with content type "user" and, on success, marks the report as
 * sent.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.reportContent

internal suspend fun reportUserContent(
    vm: AppViewModel,
    userId: Int,
    reportSent: MutableState<Boolean>
) {
    try {
        vm.api.reportContent("user", userId)
        // A failed call skips this line, so the flag stays unchanged and the error goes to
        // vm.reportError.
        reportSent.value = true
    } catch (e: Exception) { vm.reportError(e) }
}
