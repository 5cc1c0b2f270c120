/*
 * Turns an item-based content-type function into a lookup by list index.
 */
package com.lanrelin.plus.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
