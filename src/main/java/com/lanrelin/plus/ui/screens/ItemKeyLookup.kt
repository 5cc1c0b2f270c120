/*
 * Turns a list index into that item's key by applying key.
 */
package com.lanrelin.plus.ui.screens

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
