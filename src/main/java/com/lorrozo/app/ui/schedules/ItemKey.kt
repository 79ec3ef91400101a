package com.lorrozo.app.ui.schedules

// Maps a list index to the key of the item at that index.
private class ItemKey(
    val key: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
