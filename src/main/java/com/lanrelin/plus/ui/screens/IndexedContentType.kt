package com.lanrelin.plus.ui.screens

/** Maps a list index to the content type of the item at that index. */
class IndexedContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType.invoke(items.get(index))
    }
}
