/*
 * Holds one server notice as a level, an id and a text.
 */
package com.solvovel.app.ui

internal class ServerNotice(val level: String, val id: String, val text: String)
