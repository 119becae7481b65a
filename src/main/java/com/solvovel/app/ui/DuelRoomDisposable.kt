/*
 * When its effect is disposed, asks the server to end the duel room unless its status is already
 * "finished". The call runs on a new IO scope so it can finish after the composition is gone.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.solvovel.app.data.DuelState
import com.solvovel.app.data.duelLeave
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DuelRoomDisposable(
    private val state: MutableState<DuelState>,
    private val model: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        val roomId = state.value.roomId
        if (state.value.status != "finished") {
            CoroutineScope(Dispatchers.IO).launch {
                model.api.runCatching { duelLeave(roomId) }
            }
        }

    }

}
