/*
 * Pairs a ranking position with a SocialUser and that user's points and level.
 */
package com.solvovel.app.data

data class LeaderEntry(val position: Int, val user: SocialUser, val points: Int, val level: Int)
