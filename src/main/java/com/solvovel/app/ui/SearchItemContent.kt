package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solvovel.app.data.SocialUser

/** Item content for the search results list: one clickable row per user. */
class SearchItemContent(
    private val items: List<SocialUser>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val u = items[i]
        // The action is rebuilt only when vm or u changes, not on every recomposition.
        val onClick = remember(vm, u) { SearchUserAction(vm, u) }
        UserRow(u, onClick)
    }
}
