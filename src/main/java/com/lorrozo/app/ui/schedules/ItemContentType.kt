package com.lorrozo.app.ui.schedules

// Maps a list index to the content type of the item at that index.
private class ItemContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be below items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
