/*
 * Holds access status, pending plan details, prices and card fields; the last five properties have
 * defaults, so callers may omit them.
 */
package com.solvovel.app.data

data class Access(
    val active: Boolean,
    val until: String?,
    val freeCount: Int,
    val pendingPlan: String?,
    val pendingAmount: Int?,
    val weekPrice: Int,
    val monthPrice: Int,
    val kaspiCard: String,
    val kaspiOwner: String,
    val realLocked: Boolean = false,
    val practiceCount: Int = 40,
    val plan: String? = null,
    val untilLabel: String? = null,
    val school: String? = null,
)
