/*
 * Six notification switches, each defaulting to true, in a plain class without data-class
 * equality.
 */
package com.solvovel.app.data

class NotificationPrefs(
    val likes: Boolean = true,
    val comments: Boolean = true,
    val replies: Boolean = true,
    val messages: Boolean = true,
    val broadcasts: Boolean = true,
    val duels: Boolean = true,
)
