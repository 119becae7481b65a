/*
 * Holds a banner whose title and body are string maps. isVideo is false for a null mediaUrl and
 * true for "clip.MOV?t=1", since matching ignores case.
 */
package com.solvovel.app.data

data class HomeBanner(
    val id: Int,
    val mediaUrl: String?,
    val linkUrl: String?,
    val title: Map<String, String>,
    val body: Map<String, String>,
) {
    /** True when the media points at a video, not an image. */
    val isVideo: Boolean
        get() = mediaUrl != null && Regex(
            """\.(mp4|webm|mov|m4v)(\?|#|$)""", RegexOption.IGNORE_CASE,
        ).containsMatchIn(mediaUrl)
}
