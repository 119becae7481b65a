/*
 * Feed and comment icons plus a bottom spacer, each stored as a composable lambda in an object.
 * Each reference returns the same lambda instance, created once when the object is first used.
 * Every icon passes a null content description, so accessibility services treat it as decorative.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvovel.app.ui.theme.PddRed

internal object FeedScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item,
     * adding 90 dp of empty height.
     */
    internal val feedSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(90.dp)) }
    /**
     * With no tint argument, Icon uses the current content color from its surroundings.
     */
    internal val feedShareIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, null) }
    internal val feedCopyIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentCopy, null) }
    /**
     * Destructive and reporting actions (delete, flag) use the fixed PddRed tint rather than a
     * theme color.
     */
    internal val feedDeleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, null, tint = PddRed) }
    internal val feedFlagIcon: @Composable () -> Unit = { Icon(Icons.Filled.Flag, null, tint = PddRed) }
    /**
     * onSurface is read from the theme each time the lambda is composed, so the tint follows the
     * active color scheme.
     */
    internal val feedSendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, null, tint = MaterialTheme.colorScheme.onSurface)
    }
    internal val feedMoreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, null, tint = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * These comment variants draw the same images and tints as the feed ones but are separate
     * instances.
     */
    internal val commentShareIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, null) }
    internal val commentCopyIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentCopy, null) }
    internal val commentDeleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, null, tint = PddRed) }
    internal val commentFlagIcon: @Composable () -> Unit = { Icon(Icons.Filled.Flag, null, tint = PddRed) }
    internal val copyIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentCopy, null) }
}
