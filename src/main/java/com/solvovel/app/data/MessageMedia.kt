/*
 * Describes an attachment by kind and url, where the duration and name may be null.
 */
package com.solvovel.app.data

data class MessageMedia(val kind: String, val url: String, val durationMs: Int?, val name: String?)
