/*
 * Holds a list of PlateInfo with an optional pinned id and a mine flag.
 */
package com.solvovel.app.data

data class PlateList(val plates: List<PlateInfo>, val pinnedId: Int?, val mine: Boolean)
