/*
 * Acts as the dispose result of a Compose disposable effect. When the effect leaves composition it
 * cancels the stored job and, if a room number is still pending, leaves that room in the
 * background while ignoring any failure.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solvovel.app.data.duelLeave
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DuelHomeDisposeEffect(
    private val jobState: MutableState<Job?>,
    private val pendingRoomState: MutableIntState,
    private val vm: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means nothing is running, so nothing is cancelled. Only a room number above
        // zero counts as pending.
        jobState.value?.cancel()
        val room = pendingRoomState.intValue
        // The screen's scope is gone here, so the room is left from a detached IO scope.
        if (room > 0) CoroutineScope(Dispatchers.IO).launch { runCatching { vm.api.duelLeave(room) } }
    }
}
