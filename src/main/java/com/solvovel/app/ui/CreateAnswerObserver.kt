/*
 * Bridges the WebRTC answer-creation callback to a coroutine continuation.
 */
package com.solvovel.app.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.webrtc.SessionDescription

/**
 * Each callback resumes the continuation, either with the created SDP or with an
 * IllegalStateException carrying the possibly null error text.
 */
internal class CreateAnswerObserver(private val cont: Continuation<SessionDescription>) : CallManager.SimpleSdp() {
    override fun onCreateSuccess(d: SessionDescription) { cont.resume(d) }
    override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
}
