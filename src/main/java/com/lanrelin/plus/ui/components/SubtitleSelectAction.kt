/*
 * A click action that passes its stored subtitle track to onSubtitleSelect, then hides the
 * subtitle modal by clearing its visibility state.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.runtime.MutableState

internal class SubtitleSelectAction(
    private val onSubtitleSelect: (String) -> Unit,
    private val track: String,
    private val showSubtitleModal: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSubtitleSelect(track)
        showSubtitleModal.value = false
    }
}
