/*
 * Posts an audio comment once its upload has finished, then resets the shared compose state so the
 * input is empty and no longer replies to anyone.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ShortDramaComment

class AudioCommentPostAction(
    private val uploadedUrl: String?,
    private val text: String,
    private val onPostComment: (String, Int?, String?, String?) -> Unit,
    private val onTextChange: (String) -> Unit,
    private val context: Context,
    private val isUploadingImageState: MutableState<Boolean>,
    private val replyingToState: MutableState<ShortDramaComment?>,
    private val selectedImageUriState: MutableState<Uri?>,
    private val selectedGifUrlState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared on both branches, so a failed upload does not leave the input stuck
        // uploading.
        isUploadingImageState.value = false
        if (uploadedUrl != null) {
            // The reply id is null when no reply target is set.
            onPostComment(text.trim(), replyingToState.value?.id, uploadedUrl, "audio")
            onTextChange("")
            selectedImageUriState.value = null
            selectedGifUrlState.value = null
            replyingToState.value = null
        } else {
            Toast.makeText(context, "Failed to upload audio comment", Toast.LENGTH_SHORT).show()
        }
    }
}
