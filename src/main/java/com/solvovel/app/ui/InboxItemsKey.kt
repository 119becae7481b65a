/*
 * Turns a per-item key function into an index lookup on items.
 */
package com.solvovel.app.ui

class InboxItemsKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
