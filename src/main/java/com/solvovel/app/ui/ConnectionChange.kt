package com.solvovel.app.ui

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

private suspend fun CallManager.onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        when (state) {
            // The guard keeps a repeated CONNECTED from clearing the status or restarting the
            // timer mid-call.
            PeerConnection.PeerConnectionState.CONNECTED -> { if (phase != CallManager.Phase.Active) { phase = CallManager.Phase.Active; statusText = ""; startTimer() } }
            // FAILED ends the call at once, with no recovery wait as for DISCONNECTED.
            PeerConnection.PeerConnectionState.FAILED -> finish(t("Байланыс үзілді", "Соединение потеряно", "Connection lost"), true)
            // Give a dropped connection time to recover before ending the call
            PeerConnection.PeerConnectionState.DISCONNECTED -> { delay(10000); val current = pc?.connectionState(); if (current == PeerConnection.PeerConnectionState.DISCONNECTED || current == PeerConnection.PeerConnectionState.FAILED) finish(t("Байланыс үзілді", "Соединение потеряно", "Connection lost"), true) }
            else -> Unit
        }
    }
