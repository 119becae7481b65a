/*
 * Picks which row keys to show as extra fields: the key is not name or title, and its value is not
 * null or empty.
 */
package com.solvovel.app.ui

import org.json.JSONObject

private class AdminLooseListKeyFilter(
    private val row: JSONObject,
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean =
        key !in setOf("name", "title") && !row.isNull(key) && row.optString(key).isNotEmpty()
}
