/*
 * Gives every chat message in the list a null content type.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AiMessage

class AiChatItemsNoContentType(
    private val items: List<AiMessage>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // Reading the item means an out-of-range index still throws before null is returned.
        items[index]
        return null
    }
}
