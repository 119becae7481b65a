/*
 * Adapts a per-item key function to index lookups over a fixed list.
 */
package com.solvovel.app.ui

private class LazyItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
