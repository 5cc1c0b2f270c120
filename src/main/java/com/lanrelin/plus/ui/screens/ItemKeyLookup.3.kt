/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.lanrelin.plus.ui.screens

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
