/*
 * Gives every composer image row no content type.
 */
package com.solvovel.app.ui

import android.net.Uri

internal class ComposerItemContentType(
    val items: List<Uri>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws when index is out of range.
        items[index]
        return null
    }
}
