package com.solvovel.app.ui

// Default content type for list items: none.
private object DefaultContentType : Function1<Any?, Any?> {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
