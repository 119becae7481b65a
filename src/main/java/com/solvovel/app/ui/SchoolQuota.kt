/*
 * Pairs a month count with a remaining count for one quota.
 */
package com.solvovel.app.ui

internal data class SchoolQuota(val months: Int, val remaining: Int)
