/*
 * A function object that returns null for every item.
 */
package com.solvovel.app.ui

object AdminUsersItemsNoContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
