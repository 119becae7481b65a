/*
 * Formats one row field as a "key: value" line for display.
 */
package com.solvovel.app.ui

import org.json.JSONObject

private class AdminLooseListFieldText(
    private val row: JSONObject,
) : (String) -> CharSequence {
    override fun invoke(key: String) = "$key: ${row.optString(key)}"
}
