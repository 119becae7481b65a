package com.solvovel.app.data

/**
 * Data class, so two infos with equal slug and equal tiers lists compare equal.
 */
data class CategoryInfo(val slug: String, val tiers: List<Int>)
