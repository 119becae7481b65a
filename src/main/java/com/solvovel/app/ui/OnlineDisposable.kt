/*
 * Unregisters the connectivity callback when the Compose effect is disposed.
 */
package com.solvovel.app.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OnlineDisposable(private val scope: DisposableEffectScope, private val manager: ConnectivityManager, private val callback: OnlineCallback) : DisposableEffectResult {
    /**
     * runCatching swallows unregister failures, such as when the callback is not registered, so
     * dispose never throws.
     */
    override fun dispose() { runCatching { manager.unregisterNetworkCallback(callback) } }
}
