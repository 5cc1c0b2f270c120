/*
 * Maps a list index to the key computed for items[index]. An out-of-range index throws.
 */
package com.lanrelin.plus.ui.screens

private class ItemKeyAt(
    private val key: kotlin.Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
