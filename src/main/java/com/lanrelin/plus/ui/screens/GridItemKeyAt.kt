/*
 * Turns an item-level key function into an index-based one over items.
 */
package com.lanrelin.plus.ui.screens

private class GridItemKeyAt(

    private val key: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])

}
