package com.solvovel.app.ui

internal object ChatItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
