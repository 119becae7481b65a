/*
 * A no-argument callback that passes the item's id to onOpen.
 */
package com.solvovel.app.ui

import org.json.JSONObject

private class InboxOpen(
  private val onOpen: (Int) -> Unit,
  private val item: JSONObject,
) : () -> Unit {
  override fun invoke() {
    onOpen(item.optInt("id"))
  }
}
