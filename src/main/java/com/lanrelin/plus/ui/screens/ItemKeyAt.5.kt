/*
 * Adapts a per-item key function into a lookup by index over a fixed list.
 */
package com.lanrelin.plus.ui.screens

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
