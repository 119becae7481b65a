package com.solvovel.app.data

/**
 * Describes one track; art may be null, start defaults to 0, len to 30.
 */
data class MusicTrack(
    val id: Int,
    val title: String,
    val artist: String,
    val art: String?,
    val preview: String,
    val start: Int = 0,
    val len: Int = 30,
)
