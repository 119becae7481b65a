package com.solvovel.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CategoriesItemsSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Resolves position p2 to its item, then asks span with the given scope.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int) = span.invoke(p1, items[p2])
}
