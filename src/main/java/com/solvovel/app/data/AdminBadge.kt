/*
 * Pairs badge text with an on flag; a plain class, so equality is by reference.
 */
package com.solvovel.app.data

class AdminBadge(val text: String, val on: Boolean)
