/*
 * Draws the message at index in items as a Bubble, passing lang and true.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StaffThreadItem(index: Int, items: List<SMsg>, lang: String) {
    val msg = items[index]
    Bubble(lang, msg, true)
}
