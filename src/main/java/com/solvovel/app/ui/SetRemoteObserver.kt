/*
 * Turns setting the remote description into a suspendable call.
 */
package com.solvovel.app.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SetRemoteObserver(private val cont: Continuation<Unit>) : CallManager.SimpleSdp() {
    override fun onSetSuccess() { cont.resume(Unit) }
    /**
     * A failure resumes with an IllegalStateException holding the WebRTC error text.
     */
    override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException(error)) }
}
