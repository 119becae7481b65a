package com.solvovel.app.ui

/** LazyColumn items 的默认 contentType：始终为 null */
object SharePostDialogItemTypeNull : Function1<Any?, Any?> {
    /**
     * Returning null puts every item in one shared reuse pool.
     */
    override fun invoke(it: Any?): Any? = null
}
