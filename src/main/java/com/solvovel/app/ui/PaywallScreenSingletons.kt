/*
 * The paywall's copy icon is one shared composable lambda, tinted with the fixed PddBlue color and
 * carrying no content description.
 */
package com.solvovel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.solvovel.app.ui.theme.PddBlue

internal object PaywallScreenSingletons {
    internal val paywallCopyIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentCopy, null, tint = PddBlue) }
}
