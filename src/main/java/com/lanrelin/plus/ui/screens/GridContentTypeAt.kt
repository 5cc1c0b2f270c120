/*
 * Turns an item-level contentType function into an index-based one over a fixed list.
 */
package com.lanrelin.plus.ui.screens

private class GridContentTypeAt(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any?  {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
