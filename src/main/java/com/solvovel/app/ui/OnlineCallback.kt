/*
 * Keeps a Compose state flag in step with network connectivity callbacks.
 */
package com.solvovel.app.ui

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

internal class OnlineCallback(private val online: MutableState<Boolean>, private val manager: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { online.value = true }
    /**
     * Losing one network while another is still active leaves the flag true.
     */
    override fun onLost(network: Network) { online.value = manager.activeNetwork != null }
}
