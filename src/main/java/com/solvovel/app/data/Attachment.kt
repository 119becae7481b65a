/*
 * Holds a data URL string and an optional name that defaults to null.
 */
package com.solvovel.app.data

class Attachment(val dataUrl: String, val name: String? = null)
