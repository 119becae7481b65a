/*
 * Suspend action that animates the given list back to its first item.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollListToTop(
    private val listState: LazyListState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        listState.animateScrollToItem(0)
    }
}
