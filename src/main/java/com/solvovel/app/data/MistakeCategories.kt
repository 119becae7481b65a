package com.solvovel.app.data

/**
 * Couples an overall total with per-topic MistakeCategory entries; nothing here ties them
 * together.
 */
data class MistakeCategories(
    val total: Int,
    val categories: List<MistakeCategory>,
)
