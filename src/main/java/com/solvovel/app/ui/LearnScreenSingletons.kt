/*
 * Learn screen icons are held as composable lambdas in an object, so each one is a single shared
 * instance.
 */
package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.solvovel.app.ui.theme.PddRed

internal object LearnScreenSingletons {
    internal val learnMoreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, null) }
    /**
     * Only the delete icon carries a fixed tint (PddRed); the others take the surrounding content
     * color.
     */
    internal val learnDeleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, null, tint = PddRed) }
    internal val chevronLeftIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronLeft, null) }
    internal val chevronRightIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronRight, null) }
}
