/*
 * Adapts an item key lambda into an index lookup over items.
 */
package com.lanrelin.plus.ui.screens

class LazyItemsKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
