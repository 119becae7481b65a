package com.solvovel.app.ui

// All items share the same (null) content type.
internal class ImageStripContentType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? { items[index]; return null } }
