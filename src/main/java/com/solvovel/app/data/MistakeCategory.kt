package com.solvovel.app.data

/** One mistake topic. `label` maps a language code to the topic name. */
data class MistakeCategory(
    val slug: String,
    val label: Map<String, String>,
    val count: Int,
    val icon: String = "rules",
) {
    /** The topic name for [lang], falling back to the "kz" label, then the raw slug. */
    fun title(lang: String): String =
        label[lang]?.takeIf { it.isNotBlank() } ?: label["kz"]?.takeIf { it.isNotBlank() } ?: slug
}
