/*
 * Wraps handleBack, with onBack and the trailer-modal flag, into a no-argument callback.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

private fun handleBackAction(onBack: () -> Unit, showTrailerModal: MutableState<Boolean>): () -> Unit {
    return {
        handleBack(onBack, showTrailerModal)
    }
}
