/*
 * Sends the digits and letters from two states to the "plate_price" API call; a returned
 * JSONObject goes to resultState, while any thrown error sets badState.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun requestPlatePrice(vm: AppViewModel, digitsState: MutableState<String>, lettersState: MutableState<String>, resultState: MutableState<JSONObject?>, badState: MutableState<Boolean>) {
    runCatching {
        vm.api.call("plate_price", params = mapOf("digits" to digitsState.value, "letters" to lettersState.value))
    }.onSuccess { resultState.value = it }.onFailure {
        badState.value = true
    }
}
