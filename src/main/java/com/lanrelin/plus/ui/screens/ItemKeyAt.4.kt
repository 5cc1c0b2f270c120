package com.lanrelin.plus.ui.screens

/**
 * Maps a list index to the key of the item at that position.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
