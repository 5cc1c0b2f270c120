/*
 * A key function that ignores its argument and always returns null.
 */
package com.lanrelin.plus.ui.screens

object SearchItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
