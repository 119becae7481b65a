package com.solvovel.app.ui

// Default content type for news items: none.
internal object NewsItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every news item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
