/*
 * Holds one admin-managed content entry with Kazakh, Russian and English texts and turns it into a
 * LaunchAd.
 */
package com.solvovel.app.ui

data class AdminContent(
    val id: Int = 0,
    val mediaUrl: String = "",
    val linkUrl: String = "",
    val position: Int = 0,
    val active: Boolean = true,
    val title: String = "",
    val body: String = "",
    val titleRu: String = "",
    val bodyRu: String = "",
    val titleEn: String = "",
    val bodyEn: String = "",
    val button: String = "",
    val buttonRu: String = "",
    val buttonEn: String = ""
) {
    /**
     * Media counts as video when the URL ends in a known video extension, which may be followed by
     * a query or fragment, so clip.MP4?x=1 matches.
     */
    val isVideo: Boolean get() = Regex("\\.(mp4|webm|mov|m4v)(\\?|#|$)", RegexOption.IGNORE_CASE).containsMatchIn(mediaUrl)

    private fun localized(kk: String, ru: String, en: String) = mapOf(
        "kz" to kk,
        "ru" to ru.ifBlank { kk },
        "en" to en.ifBlank { ru.ifBlank { kk } }
    )

    /**
     * Blank URLs become null. Each text map falls back from English to Russian to Kazakh, and a
     * blank Kazakh button label gets a fixed default first.
     */
    fun asAd(): LaunchAd {
        return LaunchAd(
            id = id,
            mediaUrl = mediaUrl.ifBlank { null },
            isVideo = isVideo,
            linkUrl = linkUrl.ifBlank { null },
            title = localized(title, titleRu, titleEn),
            body = localized(body, bodyRu, bodyEn),
            button = localized(button.ifBlank { "Өту" }, buttonRu, buttonEn)
        )
    }
}
