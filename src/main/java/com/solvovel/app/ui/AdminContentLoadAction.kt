/*
 * A suspend action that runs loadAdminContent with the view model, kind, item list and
 * loaded flag it holds.
 */
package com.solvovel.app.ui

import kotlinx.coroutines.CoroutineScope

internal class AdminContentLoadAction(
    private val vm: AppViewModel,
    private val kind: String,
    private val items: androidx.compose.runtime.snapshots.SnapshotStateList<AdminContent>,
    private val loaded: androidx.compose.runtime.MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope passed in here is not handed on to the load call.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadAdminContent(vm, kind, items, loaded)
    }
}
