/*
 * Suspending wrapper that passes the view model and its three states unchanged to loadLeaderboard.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.LeaderEntry

internal suspend fun refreshLeaderboard(
    vm: AppViewModel,
    leaders: MutableState<List<LeaderEntry>>,
    me: MutableState<LeaderEntry?>,
    loading: MutableState<Boolean>,
) {
    loadLeaderboard(vm, leaders, me, loading)
}
