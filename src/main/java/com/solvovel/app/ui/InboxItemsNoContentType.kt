/*
 * A function object that maps any item to null.
 */
package com.solvovel.app.ui

object InboxItemsNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
