/*
 * Key function ignoring its item and returning null for every item.
 */
package com.solvovel.app.ui

class HistoryItemsDefaultKey: (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
