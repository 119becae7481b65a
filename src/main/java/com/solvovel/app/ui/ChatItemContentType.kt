package com.solvovel.app.ui

private object ChatItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
