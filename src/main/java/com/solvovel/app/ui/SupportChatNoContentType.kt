/*
 * Content-type function that returns null for every item it receives.
 */
package com.solvovel.app.ui

internal object SupportChatNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
