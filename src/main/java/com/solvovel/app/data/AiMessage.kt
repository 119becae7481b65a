/*
 * A single chat message that pairs a role string with its text content.
 */
package com.solvovel.app.data

data class AiMessage(val role: String, val content: String)
