/*
 * Animates the feed list back to its first item and suspends until the scroll ends.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun feedScrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
