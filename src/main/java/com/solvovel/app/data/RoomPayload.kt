/*
 * Bundles a room's messages with a flag saying whether posting there is allowed.
 */
package com.solvovel.app.data

data class RoomPayload(val messages: List<RoomMessage>, val canPost: Boolean)
