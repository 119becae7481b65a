/*
 * A concurrent map from a key to three label strings that is safe to share across threads without
 * extra locking.
 */
package com.solvovel.app.data

import java.util.concurrent.ConcurrentHashMap

/** Санаттардың аттары (үш мәнмен), кілт бойынша. */
object CategoryNames {
    val labels = ConcurrentHashMap<String, Triple<String, String, String>>()
}
