/*
 * Invoking it puts its content item into the deleting state, marking that item for deletion.
 */
package com.solvovel.app.ui

internal class AdminContentDeleteAction(
    private val content: AdminContent,
    private val deleting: androidx.compose.runtime.MutableState<AdminContent?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = content
    }
}
