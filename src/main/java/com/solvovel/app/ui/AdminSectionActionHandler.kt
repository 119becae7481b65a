/*
 * Lets a list row pass an AdminAction back through one callable object, which hands that action to
 * adminSectionStart along with the section name, view model, scope and every screen state it may
 * change.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.AdminAction
import com.solvovel.app.data.AdminPanelData
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is shared with the screen, so writes made by adminSectionStart appear in the
 * UI directly.
 */
internal class AdminSectionActionHandler(
    private val editQuestion: MutableState<Int?>,
    private val inputText: MutableState<String>,
    private val inputFor: MutableState<AdminAction?>,
    private val confirmFor: MutableState<AdminAction?>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val sec: String,
    private val query: MutableState<String>,
    private val data: MutableState<AdminPanelData?>,
    private val loading: MutableState<Boolean>,
) : (AdminAction) -> Unit {
    /**
     * Passes every field through unchanged plus the action; what follows is decided by
     * adminSectionStart.
     */
    override fun invoke(action: AdminAction) {
        adminSectionStart(
            editQuestion = editQuestion,
            inputText = inputText,
            inputFor = inputFor,
            confirmFor = confirmFor,
            scope = scope,
            vm = vm,
            sec = sec,
            query = query,
            data = data,
            loading = loading,
            action = action,
        )
    }
}
