package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.adminBroadcast

/** Отправляет рассылку; при успехе отмечает её отправленной и очищает поля формы. */
private suspend fun sendBroadcast(
    vm: AppViewModel,
    title: MutableState<String>,
    body: MutableState<String>,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        adminBroadcast(vm.api, title.value.trim(), body.value.trim())
        sent.value = true
        // Fields are cleared only after a successful send, so a failed broadcast keeps the typed
        // text.
        title.value = ""
        body.value = ""
    } catch (e: Exception) {
        vm.reportError(e)
    }
    // Reset after both success and a caught error.
    busy.value = false
}
