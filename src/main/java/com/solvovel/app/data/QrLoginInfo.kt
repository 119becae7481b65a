package com.solvovel.app.data

/** Device and IP of a QR-login session. */
data class QrLoginInfo(val device: String, val ip: String)
