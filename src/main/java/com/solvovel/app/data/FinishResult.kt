/*
 * Holds a score out of a total plus a pass flag, with data-class equality.
 */
package com.solvovel.app.data

data class FinishResult(val score: Int, val total: Int, val passed: Boolean)
