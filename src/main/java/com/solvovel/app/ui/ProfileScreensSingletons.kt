package com.solvovel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvovel.app.ui.theme.PddRed

/**
 * Each slot lambda is held once in this object, so every caller passes the same instance and
 * Compose can skip slots whose lambda argument has not changed.
 */
object ProfileScreensSingletons {
  /**
   * Every icon here has a null contentDescription, so any spoken label has to come from the
   * surrounding element. Only this icon overrides the default size.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Menu,
        contentDescription = null, modifier = Modifier.size(26.0.dp))
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
  }

  internal val savedIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Bookmark, contentDescription = null)
  }

  internal val adminIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Shield, contentDescription = null)
  }

  internal val myReportsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Flag, contentDescription = null)
  }

  /**
   * Only the PddRed-tinted icons differ from the rest, which keep the default content color.
   */
  internal val logoutIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Logout, contentDescription = null, tint = PddRed)
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
  }

  internal val shareIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Share, contentDescription = null)
  }

  internal val reportIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Flag, contentDescription = null, tint = PddRed)
  }

  /**
   * The RowScope receiver fits slots that expect Row-scoped content.
   */
  internal val okText: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = PddRed)
  }

  internal val pointsLabel: @Composable () -> Unit = {
    Text(text = "PP")
  }
}
