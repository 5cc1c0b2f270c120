/*
 * Sends a comment with its chosen attachment. A picked GIF URL is sent as is, while a picked
 * device image or video is read, uploaded, and replaced by the URL the server returns. If the
 * upload fails, a toast is shown and the function returns with the selection kept. On success, the
 * send callback runs, then the attachment, mention suggestions and prefix are cleared and the
 * keyboard is hidden. onSendWithImage, when given, receives the URL and media type; otherwise
 * onSend is called without them.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserSuggestion
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun commentSendAction(
    context: Context,
    onSendWithImage: ((String?, String?) -> Unit)?,
    onSend: () -> Unit,
    keyboardController: SoftwareKeyboardController?,
    selectedGifUrl: MutableState<String?>,
    selectedImageUri: MutableState<Uri?>,
    isUploadingImage: MutableState<Boolean>,
    suggestions: MutableState<List<UserSuggestion>>,
    mentionPrefix: MutableState<String?>
) {
    var finalImageUrl: String? = selectedGifUrl.value
    var mediaType: String? = if (selectedGifUrl.value != null) "gif" else null
    
    // A GIF takes precedence over a device file. With neither, no upload happens and both send
    // arguments are null.
    if (finalImageUrl == null && selectedImageUri.value != null) {
        isUploadingImage.value = true
        try {
        val inputStream = context.contentResolver.openInputStream(selectedImageUri.value!!)
        val bytes = inputStream?.use { it.readBytes() }
        
        // Detect type
        val mimeType = context.contentResolver.getType(selectedImageUri.value!!) ?: ""
        // Video is detected from the MIME type or from "video" in the URI text. Anything else is
        // uploaded as an image.
        val isVideo = mimeType.startsWith("video") || selectedImageUri.value.toString().contains("video")
        mediaType = if (isVideo) "video" else "image"
        
        if (bytes != null) {
            val response = if (isVideo) {
                ApiClient.uploadCommentMedia(bytes, "comment_video.mp4", "video")
            } else {
                ApiClient.uploadCommentImage(bytes, "comment_image.jpg")
            }
            
            if (response != null) {
                try {
                    val json = JSONObject(response)
                    // This prefers "media_url" and falls back to "image_url". If both keys are
                    // missing the result is an empty string, which the check below treats as a
                    // failed upload.
                    finalImageUrl = json.optString("media_url", json.optString("image_url"))
                } catch (e: Exception) {
                }
            }
        }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not swallowed along with upload
            // failures.
            if (e is CancellationException) throw e
        } finally {
            isUploadingImage.value = false
        }
        // Keep the selection and skip sending when the media URL is missing
        if (finalImageUrl.isNullOrEmpty()) {
            Toast.makeText(context, "Failed to upload media", Toast.LENGTH_SHORT).show()
            return
        }
    }
    
    onSendWithImage?.invoke(finalImageUrl, mediaType) ?: onSend()
    selectedImageUri.value = null
    selectedGifUrl.value = null
    suggestions.value = emptyList()
    mentionPrefix.value = null
    keyboardController?.hide()
}
