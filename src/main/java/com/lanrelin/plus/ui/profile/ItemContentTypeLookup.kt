/*
 * Turns a per-item content-type selector into a lookup by list index.
 */
package com.lanrelin.plus.ui.profile

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
