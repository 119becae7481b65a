/*
 * Handles a tap on a wheel row: when on is true it opens that category's quiz, otherwise it
 * scrolls the list to index.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyListState

import com.solvovel.app.data.CategoryInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WheelItemTap(
    private val on: Boolean,
    private val vm: AppViewModel,
    private val c: CategoryInfo,
    private val scope: CoroutineScope,
    private val state: LazyListState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The question count is c.count when positive, else the largest tier, else 0 with no
        // tiers; for example, count 0 with tiers [10, 20] gives 20.
        if (on) vm.push(Route.CategoryQuiz(c.slug, if (c.count > 0) c.count else (c.tiers.maxOrNull() ?: 0)))
        else scope.launch { state.animateScrollToItem(index) }
    }
}
