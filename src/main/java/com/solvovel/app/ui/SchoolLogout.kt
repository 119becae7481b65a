/*
 * Ends the school session; a failed logout call is ignored, so local data and message always
 * clear.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Sign the school out.
internal suspend fun schoolLogout(
    model: AppViewModel,
    data: MutableState<SchoolData?>,
    message: MutableState<String?>
) {
    runCatching { model.api.call("school_logout", "POST", JSONObject()) }
    data.value = null
    message.value = null
}
