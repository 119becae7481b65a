/*
 * Adapts an (index, Uri) key function into a per-index key lookup over items.
 */
package com.solvovel.app.ui

import android.net.Uri

internal class ComposerItemKey(
    val key: (index: Int, item: Uri) -> Any,
    val items: List<Uri>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
