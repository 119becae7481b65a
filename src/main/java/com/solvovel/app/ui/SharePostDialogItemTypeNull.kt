package com.solvovel.app.ui

/** Default contentType of the LazyColumn items: always null. */
object SharePostDialogItemTypeNull : Function1<Any?, Any?> {
    /**
     * Returning null puts every item in one shared reuse pool.
     */
    override fun invoke(it: Any?): Any? = null
}
