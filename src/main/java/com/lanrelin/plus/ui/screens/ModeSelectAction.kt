/*
 * Binds one SearchMode to a callback, making a no-argument function that passes it on.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.viewmodel.SearchMode

class ModeSelectAction(
    private val onModeSelected: (SearchMode) -> Unit,
    private val mode: SearchMode
) : () -> Unit {
    override fun invoke() {
        onModeSelected(mode)
    }
}
