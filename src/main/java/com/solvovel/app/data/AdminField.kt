package com.solvovel.app.data

/** One editable field of a question in the admin question editor. */
class AdminField(val key: String, val label: String, val value: String)
