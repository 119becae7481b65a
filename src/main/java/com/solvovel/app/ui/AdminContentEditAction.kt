/*
 * Invoking it puts its content item into the editing state, marking that item as the one being
 * edited.
 */
package com.solvovel.app.ui

internal class AdminContentEditAction(
    private val content: AdminContent,
    private val editing: androidx.compose.runtime.MutableState<AdminContent?>
) : () -> Unit {
    override fun invoke() {
        editing.value = content
    }
}
