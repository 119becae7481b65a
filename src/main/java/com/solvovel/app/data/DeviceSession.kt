/*
 * Describes one device session with its platform, masked IP and last activity, where isCurrent
 * marks it as current.
 */
package com.solvovel.app.data

data class DeviceSession(val id: Int, val deviceName: String, val platform: String, val ipMasked: String, val lastActiveAt: String, val isCurrent: Boolean)
