/*
 * Bundles a user's identity, stats, counts and access flags, and isSupport defaults to false when
 * it is omitted.
 */
package com.solvovel.app.data

data class Dashboard(
    val userId: Int,
    val username: String,
    val stats: Stats,
    val mistakeCount: Int,
    val questionCount: Int,
    val isAdmin: Boolean,
    val access: Access,
    val isSupport: Boolean = false,
)
