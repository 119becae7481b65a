/*
 * Turns a per-item key function into one taking a list index.
 */
package com.solvovel.app.ui

class AdminUsersItemsKey(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
