/*
 * A shared key function that maps any item, including null, to null.
 */
package com.lanrelin.plus.ui.components

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
