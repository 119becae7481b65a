/*
 * Turns a per-item content-type function into one taking an index; the result may be null.
 */
package com.solvovel.app.ui

class AdminUsersItemsContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
