/*
 * Bundles the stat and item lists with a search flag; not a data class, so there is no structural
 * equality.
 */
package com.solvovel.app.data

class AdminPanelData(val stats: List<AdminStat>, val items: List<AdminItem>, val search: Boolean)
