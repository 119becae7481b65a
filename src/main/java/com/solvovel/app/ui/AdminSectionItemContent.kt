/*
 * Draws one row of a server-described section: an optional selection checkbox and the item card.
 * The section's states are gathered into one object. invoke reads the item by index, and the
 * checkbox toggle and card action handler are remembered so they are not rebuilt on every
 * recomposition. Card actions go to a handler built from the dialog states and the reload context.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvovel.app.data.AdminItem
import com.solvovel.app.data.AdminAction
import com.solvovel.app.data.AdminPanelData
import kotlinx.coroutines.CoroutineScope

/** Один элемент списка раздела: галочка выбора (в режиме «Выбрать»), затем карточка. */
internal class AdminSectionItemContent(
    private val items: List<AdminItem>,
    private val selected: SnapshotStateList<Int>,
    private val selecting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val data: MutableState<AdminPanelData?>,
    private val section: String,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val editQuestion: MutableState<Int?>,
    private val inputText: MutableState<String>,
    private val inputFor: MutableState<AdminAction?>,
    private val confirmFor: MutableState<AdminAction?>,
) {
    /**
     * Each call reads the current selection mode and selection, so checkbox state follows those
     * snapshot states.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
    // The index must be inside items, which the caller ensures by passing items.size as the count.
    val item = items[i]
    Row(
        Modifier,
        verticalAlignment = Alignment.Top,
    ) {
        // Галочка показывается только в режиме «Выбор» и только у элементов с ключом.
        if (selecting.value && item.key != null) {
            // Selection is tracked by the item's key, so duplicate keys would check together.
            val checked = item.key in selected
            // The toggle is rebuilt only when the selection list or the item changes.
            val toggle = remember(selected, item) {
                AdminItemSelectToggle(selected, item)
            }
            Checkbox(
                checked = checked,
                onCheckedChange = toggle,
            )
        }
        // The card takes the remaining width next to the checkbox.
        Box(Modifier.weight(1f)) {
            // The handler is remembered on the reload context only; the dialog states it also
            // receives are passed in unchanged.
            val onEdit = remember(
                scope,
                vm,
                data,
                section,
                query,
                loading,
            ) {
                AdminSectionActionHandler(
                    editQuestion,
                    inputText,
                    inputFor,
                    confirmFor,
                    scope,
                    vm,
                    section,
                    query,
                    data,
                    loading,
                )
            }
            // Every action button on the card goes to the handler.
            AdminItemCard(item, onEdit)
        }
    }
    }
}
