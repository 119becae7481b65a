/*
 * On disposal, cancels any held job and then leaves the room through leaveRoom with the stored
 * room number and view model.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DuelRandomDisposable(
    private val jobState: MutableState<Job?>,
    private val roomState: MutableIntState,
    private val vm: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job is skipped.
        jobState.value?.cancel()
        leaveRoom(roomState, vm)
    }
}
