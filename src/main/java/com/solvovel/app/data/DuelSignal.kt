/*
 * Immutable record of a numeric id with kind and payload strings.
 */
package com.solvovel.app.data

data class DuelSignal(val id: Long, val kind: String, val payload: String)
