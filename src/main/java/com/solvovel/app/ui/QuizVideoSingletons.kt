/*
 * Keeps one shared composable lambda that draws a Refresh icon with no content description, always
 * tinted white regardless of the surrounding content color.
 */
package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object QuizVideoSingletons {
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
  }
}
