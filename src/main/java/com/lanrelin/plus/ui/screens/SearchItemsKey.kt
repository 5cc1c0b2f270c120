/*
 * Adapts a per-item key function into one looked up by list index.
 */
package com.lanrelin.plus.ui.screens

class SearchItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
