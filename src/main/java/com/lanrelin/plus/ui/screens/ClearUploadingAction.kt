/*
 * Turns off the shared uploading flag when invoked and changes nothing else.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

class ClearUploadingAction(
    private val isUploadingImageState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isUploadingImageState.value = false
    }
}
