/*
 * Binds one SocialUser to duelHomeInvite as a no-argument lambda, so each friend row can get its
 * own invite handler. It holds the same kinds of pending-room, pending-friend, countdown, message
 * and job state as DuelHomeCancelAction, plus the language.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solvovel.app.data.SocialUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DuelHomeInviteAction(
    private val user: SocialUser,
    private val scope: CoroutineScope,
    private val pendingFriendState: MutableState<Int?>,
    private val messageState: MutableState<String?>,
    private val secondsLeftState: MutableIntState,
    private val jobState: MutableState<Job?>,
    private val vm: AppViewModel,
    private val lang: String,
    private val pendingRoomState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        duelHomeInvite(
            scope,
            pendingFriendState,
            messageState,
            secondsLeftState,
            jobState,
            vm,
            lang,
            pendingRoomState,
            user,
        )
    }
}
