/*
 * Returns the contentType of items[index]; an out-of-range index throws.
 */
package com.lanrelin.plus.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
