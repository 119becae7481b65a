/*
 * If a friend request was sent, waits three seconds and then sets friendClosedState to true.
 * Otherwise it does nothing.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun duelPlayFriendClose(
    friendSentState: MutableState<String?>,
    friendClosedState: MutableState<Boolean>,
) {
    if (friendSentState.value != null) {
        delay(3000)
        friendClosedState.value = true
    }
}
