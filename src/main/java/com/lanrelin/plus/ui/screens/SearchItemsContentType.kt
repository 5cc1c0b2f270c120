/*
 * Turns a per-item content-type function into one looked up by position in items.
 */
package com.lanrelin.plus.ui.screens

class SearchItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
