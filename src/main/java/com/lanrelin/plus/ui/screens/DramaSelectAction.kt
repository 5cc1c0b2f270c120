/*
 * Wraps a drama and two callbacks as a no-argument action that reports the drama's selection and
 * then closes the surrounding UI.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ShortDramaItem

private class DramaSelectAction(
    private val onDramaClick: (String, String, String) -> Unit,
    private val drama: ShortDramaItem,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // A null language is passed as an empty string, and onClose runs only after onDramaClick
        // returns.
        onDramaClick(drama.source, drama.id, drama.language.orEmpty())
        onClose()
    }
}
