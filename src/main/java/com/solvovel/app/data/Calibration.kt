/*
 * Calibration progress: whether it is active and how many of total are done, by default 0 of 10.
 */
package com.solvovel.app.data

data class Calibration(val active: Boolean = false, val done: Int = 0, val total: Int = 10)
