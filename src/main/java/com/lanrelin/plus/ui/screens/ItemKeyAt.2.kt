/*
 * Maps a list index to the key computed for that item, and an out-of-range index throws.
 */
package com.lanrelin.plus.ui.screens

class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
