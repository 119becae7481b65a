/*
 * Sends a local ICE candidate to the peer as an "ice" message.
 */
package com.solvovel.app.ui

import org.json.JSONObject
import org.webrtc.IceCandidate

internal suspend fun CallManager.sendIceCandidate(candidate: IceCandidate) {
        // The JSON holds the SDP line, the media id and the m-line index.
        send("ice", JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
    }
