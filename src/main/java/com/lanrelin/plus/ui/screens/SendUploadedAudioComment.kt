/*
 * Finishes an audio-comment upload. It clears the uploading flag, then sends the uploaded link or
 * shows a failure toast.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun sendUploadedAudioComment(
    uploadedUrl: String?,
    onSendWithImage: ((String, String) -> Unit)?,
    onSend: () -> Unit,
    context: Context,
    isUploadingImage: MutableState<Boolean>
) {
    // This runs before the branch, so the flag drops whether or not the upload produced a link.
    isUploadingImage.value = false

    if (uploadedUrl != null) {
        // Without the media-aware callback, onSend fires and the uploaded URL is not passed on.
        if (onSendWithImage != null) {
            onSendWithImage(
                uploadedUrl,
                "audio"
            )
        } else {
            onSend()
        }
    } else {
        Toast.makeText(
            context,
            "Failed to upload audio comment",
            Toast.LENGTH_SHORT
        ).show()
    }
}
