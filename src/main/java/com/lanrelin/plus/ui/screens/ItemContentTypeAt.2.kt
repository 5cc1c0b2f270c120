/*
 * Maps a list index to the content type computed for that item, and an out-of-range index throws.
 */
package com.lanrelin.plus.ui.screens

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
