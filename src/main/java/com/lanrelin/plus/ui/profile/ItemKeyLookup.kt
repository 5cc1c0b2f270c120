/*
 * Maps a list index to the key selector's result for that item.
 */
package com.lanrelin.plus.ui.profile

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
