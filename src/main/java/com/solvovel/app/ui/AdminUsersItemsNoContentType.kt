/*
 * A function object that returns null for every item.
 */
package com.solvovel.app.ui

object AdminUsersItemsNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
