/*
 * One item with a nullable key, title, subtitle, badges, text lines and its actions.
 */
package com.solvovel.app.data

class AdminItem(
    val key: Int?,
    val title: String,
    val subtitle: String,
    val badges: List<AdminBadge>,
    val lines: List<String>,
    val actions: List<AdminAction>,
)
