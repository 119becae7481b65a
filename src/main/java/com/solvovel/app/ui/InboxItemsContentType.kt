/*
 * Turns a per-item content-type function into an index lookup on items; the result may be null.
 */
package com.solvovel.app.ui

class InboxItemsContentType(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
