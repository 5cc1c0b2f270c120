/*
 * Resets the upload-in-progress flag so the UI leaves its uploading state.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

internal fun clearUploadingImage(isUploadingImage: MutableState<Boolean>) {
    isUploadingImage.value = false
}
