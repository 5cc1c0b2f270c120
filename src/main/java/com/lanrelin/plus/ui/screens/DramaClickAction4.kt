/*
 * Zero-argument callback that passes a drama's source, id and language to a click handler, sending
 * a null language as an empty string.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaItem

class DramaClickAction4(private val onDramaClick: (String, String, String) -> Unit, private val drama: ShortDramaItem) : () -> Unit {
    override fun invoke() {
        onDramaClick(drama.source, drama.id, drama.language.orEmpty())
    }
}
