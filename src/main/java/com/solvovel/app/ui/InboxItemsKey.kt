/*
 * Turns a per-item key function into an index lookup on items.
 */
package com.solvovel.app.ui

class InboxItemsKey(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
