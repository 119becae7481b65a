package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser

/** Maps an item index to the caller's key for the item at that index. */
class AdminListItemKey(
    private val key: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : (Int) -> Any {
    /**
     * index must lie within items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
