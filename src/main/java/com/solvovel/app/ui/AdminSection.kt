/*
 * Pairs a section key with three text values named kz, ru and en.
 */
package com.solvovel.app.ui

internal class AdminSection(val key: String, val kz: String, val ru: String, val en: String)
