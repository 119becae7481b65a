package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser

/** Maps an item index to the content type of the item at that index. */
class AdminListContentType(
    private val contentType: (AdminUser) -> Any?,
    private val items: List<AdminUser>,
) : (Int) -> Any? {
    /**
     * Looks up items at call time, so index must lie within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
