/*
 * Zero-argument callback that calls the click handler with a drama's source, id and language; a
 * missing language is sent as empty.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaItem

class DramaClickAction2(private val onDramaClick: (String, String, String) -> Unit, private val drama: ShortDramaItem) : () -> Unit {
    override fun invoke() {
        onDramaClick(drama.source, drama.id, drama.language.orEmpty())
    }
}
