/*
 * Draws the message at index in items as a Bubble with only lang and message.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SupportChatItem(index: Int, items: List<SMsg>, lang: String) {
    val msg = items[index]
    Bubble(lang, msg)
}
