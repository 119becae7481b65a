/*
 * Turns a per-session content-type lambda into a lookup by list index.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.DeviceSession

fun DevicesItemsContentType(contentType: (DeviceSession) -> Any?, items: List<DeviceSession>): (Int) -> Any? = { index -> contentType(items[index]) }
