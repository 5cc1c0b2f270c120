/*
 * Maps a stats list index to the content type of the item there.
 */
package com.lanrelin.plus.ui.detail

class StatsTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
