/*
 * Confirms a QR login token and sets done on success. An ApiException whose message is qr_expired
 * sets expired and is not reported. Every other failure is reported, and busy is always cleared.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.ApiException
import com.solvovel.app.data.qrLoginConfirm

suspend fun confirmQrLogin(model: AppViewModel, token: String, done: MutableState<Boolean>, expired: MutableState<Boolean>, busy: MutableState<Boolean>) {
    try {
        model.api.qrLoginConfirm(token)
        done.value = true
    } catch (error: ApiException) {
        if (error.message == "qr_expired") expired.value = true else model.reportError(error)
    } catch (error: Exception) {
        model.reportError(error)
    }
    busy.value = false
}
