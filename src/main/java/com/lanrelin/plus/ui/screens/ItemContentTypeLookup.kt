/*
 * Turns a list index into that item's content type via contentType.
 */
package com.lanrelin.plus.ui.screens

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
