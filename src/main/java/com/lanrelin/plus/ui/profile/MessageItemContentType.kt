/*
 * Maps a list index to the content type of the item there.
 */
package com.lanrelin.plus.ui.profile

class MessageItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
