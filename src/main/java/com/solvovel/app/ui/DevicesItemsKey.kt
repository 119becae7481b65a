/*
 * Turns a per-session key lambda into a lookup by list index.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.DeviceSession

fun DevicesItemsKey(key: (DeviceSession) -> Any?, items: List<DeviceSession>): (Int) -> Any? = { index -> key(items[index]) }
