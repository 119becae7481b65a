/*
 * Invoking it calls runAdminContentOp with the operation name "admin_content_toggle" and this
 * item's id. It also passes the scope, view model, kind, item list and loaded flag that it holds.
 */
package com.solvovel.app.ui

internal class AdminContentToggleAction(
    private val content: AdminContent,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: AppViewModel,
    private val kind: String,
    private val items: androidx.compose.runtime.snapshots.SnapshotStateList<AdminContent>,
    private val loaded: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        runAdminContentOp(scope, vm, kind, items, loaded, "admin_content_toggle", content.id)
    }
}
