package com.solvovel.app.data

/** ICE server descriptor. */
data class IceServerSpec(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
