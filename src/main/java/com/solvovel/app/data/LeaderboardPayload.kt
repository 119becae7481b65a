/*
 * Bundles the leader entries with an optional entry for me, which is null when there is none.
 */
package com.solvovel.app.data

data class LeaderboardPayload(val leaders: List<LeaderEntry>, val me: LeaderEntry?)
