/*
 * Maps a list index to the content type computed for items[index]. An out-of-range index throws
 * from the list lookup.
 */
package com.lanrelin.plus.ui.screens

private class ItemContentTypeAt(
    private val contentType: kotlin.Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
