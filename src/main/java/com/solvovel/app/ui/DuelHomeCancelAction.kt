/*
 * Packages duelHomeCancel as a no-argument lambda that holds the scope, view model and shared
 * Compose states, so a cancel handler can be passed around as one object. Invoking it just
 * forwards every captured value.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DuelHomeCancelAction(
    private val scope: CoroutineScope,
    private val jobState: MutableState<Job?>,
    private val pendingRoomState: MutableIntState,
    private val vm: AppViewModel,
    private val pendingFriendState: MutableState<Int?>,
    private val secondsLeftState: MutableIntState,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        duelHomeCancel(
            scope,
            jobState,
            pendingRoomState,
            vm,
            pendingFriendState,
            secondsLeftState,
            messageState,
        )
    }
}
