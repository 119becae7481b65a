/*
 * Key function that ignores its argument and always returns null.
 */
package com.solvovel.app.ui

object DevicesItemsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
