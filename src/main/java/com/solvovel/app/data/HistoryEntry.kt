/*
 * Holds one past result by id, with score, total, pass flag and a creation time kept as a string.
 */
package com.solvovel.app.data

data class HistoryEntry(val id: Int, val score: Int, val total: Int, val passed: Boolean, val createdAt: String)
