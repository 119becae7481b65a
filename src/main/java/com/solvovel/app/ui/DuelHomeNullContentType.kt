/*
 * Returns null for any item, so every item gets the same content type.
 */
package com.solvovel.app.ui

internal object DuelHomeNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
