/*
 * Function object that ignores its argument and always returns null.
 */
package com.solvovel.app.ui

private object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
