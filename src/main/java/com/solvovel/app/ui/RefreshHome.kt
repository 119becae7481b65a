/*
 * Calls vm.refreshDashboard and, once it returns, loadLeaders with the same leaders state.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.LeaderEntry

internal suspend fun refreshHome(
    vm: AppViewModel,
    leaders: MutableState<List<LeaderEntry>>,
) {
    vm.refreshDashboard()
    loadLeaders(vm, leaders)
}
