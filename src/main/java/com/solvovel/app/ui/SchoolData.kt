/*
 * Holds one school's account data in a single value, with stats kept as raw JSON rather than typed
 * fields.
 */
package com.solvovel.app.ui

import org.json.JSONObject

internal data class SchoolData(
    val name: String,
    val username: String,
    val quotas: List<SchoolQuota>,
    val given: Map<Int, Int>,
    val stats: JSONObject,
    val recent: List<SchoolRow>,
    val days: List<Pair<String, Int>>,
    val soon: List<Pair<String, String>>,
)
