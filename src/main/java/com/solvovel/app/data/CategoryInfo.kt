package com.solvovel.app.data

/**
 * Data class, so two infos with equal slug, tiers lists, count and mandatoryTier compare equal.
 */
data class CategoryInfo(val slug: String, val tiers: List<Int>, val count: Int = 0, val mandatoryTier: Int = 0)
