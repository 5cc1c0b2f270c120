package com.lanrelin.plus.ui.profile

/**
 * Maps a list index to the key of the item at that index.
 */
class MessageItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie within items, else items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
