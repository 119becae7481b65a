/*
 * Three page kinds: home, an IP-keyed page and an id-keyed page.
 */
package com.solvovel.app.ui

internal sealed class ModPage {
    object Home : ModPage()
    data class Ip(val ip: String) : ModPage()
    data class User(val id: Int) : ModPage()
}
