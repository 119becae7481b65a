/*
 * Pairs a numeric account id with its username.
 */
package com.solvovel.app.data

data class SavedAccount(val id: Int, val username: String)
