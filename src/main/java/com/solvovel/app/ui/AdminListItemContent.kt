package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solvovel.app.data.AdminUser

/** Content of one admin list item: the [row] followed by a divider. */
class AdminListItemContent(
    private val items: List<AdminUser>,
    private val row: @Composable (AdminUser, () -> Unit) -> Unit,
    private val version: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Remembered per item slot, so row gets the same callback across recompositions; calling
        // it bumps version.
        val onChanged = remember { AdminListVersionBump(version) }
        row(user, onChanged)
        // Every row, including the last, is followed by a divider.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
    }
}
