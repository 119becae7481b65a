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
object `ComposableSingletons$ProfileScreensKt` {
  /**
   * Every icon here has a null contentDescription, so any spoken label has to come from the
   * surrounding element. Only this icon overrides the default size.
   */
  internal val `lambda$_1518924136`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Menu,
        contentDescription = null, modifier = Modifier.size(26.0.dp))
  }

  internal val `lambda$1471224675`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
  }

  internal val `lambda$_158076390`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Bookmark, contentDescription = null)
  }

  internal val `lambda$983550526`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Shield, contentDescription = null)
  }

  internal val `lambda$80790043`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Flag, contentDescription = null)
  }

  /**
   * Only the PddRed-tinted icons differ from the rest, which keep the default content color.
   */
  internal val `lambda$319656476`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Logout, contentDescription = null, tint = PddRed)
  }

  internal val `lambda$_1577956149`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
  }

  internal val `lambda$728479392`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Share, contentDescription = null)
  }

  internal val `lambda$_1695434520`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Flag, contentDescription = null, tint = PddRed)
  }

  /**
   * The RowScope receiver fits slots that expect Row-scoped content.
   */
  internal val `lambda$_1411558584`: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }

  internal val `lambda$_1151525286`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = PddRed)
  }

  internal val `lambda$_1733403934`: @Composable () -> Unit = {
    Text(text = "PP")
  }
}
