package com.solvovel.app.ui

/** Default content type: every row gets none. */
object SearchResultDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null, so all rows share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
