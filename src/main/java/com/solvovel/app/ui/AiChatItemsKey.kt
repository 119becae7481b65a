/*
 * Maps a list index to a key built from both the index and the message at that position.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.AiMessage

class AiChatItemsKey(
    private val key: (Int, AiMessage) -> Any,
    private val items: List<AiMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
