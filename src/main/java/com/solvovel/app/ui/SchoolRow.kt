package com.solvovel.app.ui

// One granted student as shown on screen.
internal data class SchoolRow(
    val username: String,
    val months: Int,
    val createdNew: Boolean,
    val grantedAt: String,
    val until: String,
    val active: Boolean
)
