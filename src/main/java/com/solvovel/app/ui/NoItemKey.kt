/*
 * Key function that ignores its argument and always yields null.
 */
package com.solvovel.app.ui

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
