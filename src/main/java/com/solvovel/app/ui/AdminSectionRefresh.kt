/*
 * Reloads a section by delegating straight to adminSectionLoad with the same section, query, data
 * and loading states, adding no handling of its own.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.AdminPanelData

internal suspend fun adminSectionRefresh(
    vm: AppViewModel,
    sec: String,
    query: MutableState<String>,
    data: MutableState<AdminPanelData?>,
    loading: MutableState<Boolean>,
) {
    adminSectionLoad(vm, sec, query, data, loading)
}
