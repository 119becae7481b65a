/*
 * Supports an admin user-detail view: small readers return the current user and note state, a
 * loader fetches the user's details through the model's API, and an action helper posts a change
 * and then reloads the user in one coroutine.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun readAdminUserDetail(user: MutableState<JSONObject>): JSONObject {
    return user.value
}

internal fun readAdminNote(adminNote: MutableState<String>): String {
    return adminNote.value
}

// Fetches the user's details; the state is only updated when the request succeeds.
internal suspend fun adminUserDetailLoad(model: AppViewModel, userId: Int, user: MutableState<JSONObject?>) {
    runCatching {
        // The id is sent as a string parameter; if the call throws, the error is swallowed and the
        // previous user value stays.
        model.api.call("admin_user_detail", params = mapOf("user_id" to userId.toString()))
    }.onSuccess { value ->
        setAdminUserDetail(user, value)
    }
}

// Posts an admin action, reports a failure if any, then reloads the user either way.
internal fun adminUserDetailOp(
    scope: CoroutineScope,
    model: AppViewModel,
    userId: Int,
    user: MutableState<JSONObject?>,
    action: String,
    body: JSONObject
) {
    scope.launch {
        runCatching {
            model.api.call(action, "POST", body)
        }.onFailure { e ->
            model.reportError(e)
        }
        // Runs only after the POST has finished, because both steps share this coroutine.
        adminUserDetailLoad(model, userId, user)
    }
}

internal fun setAdminUserDetail(user: MutableState<JSONObject?>, value: JSONObject) {
    user.value = value
}
