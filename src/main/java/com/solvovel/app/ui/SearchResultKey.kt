package com.solvovel.app.ui

/** Maps a row index to the key of the item at that index. */
class SearchResultKey(
    private val key: (com.solvovel.app.data.SocialUser) -> Any,
    private val items: List<com.solvovel.app.data.SocialUser>,
) : (Int) -> Any {
    /**
     * Keys must be unique across rows, and index must lie within items.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
