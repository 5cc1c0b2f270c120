/*
 * Adapts an item-based content-type lambda into an index lookup over items.
 */
package com.lanrelin.plus.ui.screens

class LazyItemsContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
