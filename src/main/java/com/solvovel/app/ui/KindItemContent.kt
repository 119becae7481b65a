/*
 * Renders one string item as a filter chip. The chip is selected while it equals the shared kind
 * state, and clicks go through kindChipClick with that state.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class KindItemContent(
    private val items: List<Any?>,
    private val kindDelegate: MutableState<String>,
    private val lang: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String, or this cast throws.
        val s = items[index] as String
        // The click handler is keyed on the chip value only.
        val onClick = remember(s) { kindChipClick(s, kindDelegate) }
        FilterChip(
            selected = kindDelegate.value == s,
            onClick = onClick,
            label = { kindChipLabel(s, lang) },
        )
    }
}
