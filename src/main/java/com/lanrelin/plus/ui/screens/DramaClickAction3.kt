/*
 * Zero-argument callback that forwards source, id and language from a drama to a click handler; a
 * null language becomes empty.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaItem

class DramaClickAction3(private val onDramaClick: (String, String, String) -> Unit, private val drama: ShortDramaItem) : () -> Unit {
    override fun invoke() {
        onDramaClick(drama.source, drama.id, drama.language.orEmpty())
    }
}
