package com.lanrelin.plus.ui.screens

/** Maps a list index to the key of the item at that index. */
class IndexedItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws. Lazy list keys must be unique.
        return key.invoke(items.get(index))
    }
}
