/*
 * Describes one launch ad: its media, a video flag, a link, and keyed title, body and button
 * texts.
 */
package com.solvovel.app.ui

data class LaunchAd(
    val id: Int,
    val mediaUrl: String?,
    val isVideo: Boolean,
    val linkUrl: String?,
    val title: Map<String, String>,
    val body: Map<String, String>,
    val button: Map<String, String>,
)
