/*
 * Turns an item-based content type function into an index-based one over a list; bad indexes
 * throw.
 */
package com.lanrelin.plus.ui.screens

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
