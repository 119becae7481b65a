/*
 * Two Compose-observed global flags; any composable reading them recomposes when either changes.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Side menu state shared across screens; both flags start off. */
object SideMenu {
    var open by mutableStateOf(false)
    var plate by mutableStateOf(false)
}
