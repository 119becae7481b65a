/*
 * Pairs a label and op name with JSON params, two flags and an optional input.
 */
package com.solvovel.app.data

import org.json.JSONObject

class AdminAction(
    val label: String,
    val op: String,
    val params: JSONObject,
    val danger: Boolean,
    val confirm: Boolean,
    val input: AdminInput?,
)
