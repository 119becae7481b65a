package com.solvovel.app.ui

/** Maps a row index to the content type of the item at that index. */
class SearchResultContentType(
    private val contentType: (com.solvovel.app.data.SocialUser) -> Any?,
    private val items: List<com.solvovel.app.data.SocialUser>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, and a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
