/*
 * Value record of a user's id, names, points and verified and admin flags.
 */
package com.solvovel.app.data

data class AdminUser(
    val id: Int,
    val username: String,
    val nickname: String,
    val points: Int,
    val verified: Boolean,
    val isAdmin: Boolean,
)
