/*
 * Holds one tab's index, icon and a function producing its label.
 */
package com.solvovel.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabSpec(
    val index: Int,
    val icon: ImageVector,
    val label: (String) -> String
)
