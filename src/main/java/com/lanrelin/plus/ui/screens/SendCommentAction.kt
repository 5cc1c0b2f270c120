/*
 * Sends a comment after resolving its optional media: a chosen GIF URL is used as is, otherwise a
 * picked image or video is read through the content resolver, uploaded, and the URL from the
 * server's JSON reply is used. The uploading flag is true only while the media is being read and
 * uploaded. If the upload gives no URL, a toast is shown and nothing is sent. The selection,
 * suggestions and mention prefix are cleared, and the keyboard is hidden, only after a send
 * callback has run.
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

internal class SendCommentAction(
    private val context: Context,
    private val onSendWithImage: ((String?, String?) -> Unit)?,
    private val onSend: () -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val selectedGifUrl: MutableState<String?>,
    private val selectedImageUri: MutableState<Uri?>,
    private val isUploadingImage: MutableState<Boolean>,
    private val suggestions: MutableState<List<UserSuggestion>>,
    private val mentionPrefix: MutableState<String?>
) {
    suspend operator fun invoke() {
        var finalImageUrl: String? = selectedGifUrl.value
        // A selected GIF takes precedence, so a picked image URI is ignored while a GIF is set.
        var finalMimeType: String? = if (finalImageUrl != null) "gif" else null
        val imageUri = if (finalImageUrl == null) selectedImageUri.value else null
        if (imageUri != null) {
            isUploadingImage.value = true
            try {
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
            val mime = context.contentResolver.getType(imageUri) ?: ""
            // A file counts as video if its MIME type starts with "video" or its URI text contains
            // "video"; anything else is uploaded as a JPEG image.
            val isVideo = mime.startsWith("video") || imageUri.toString().contains("video")
            finalMimeType = if (isVideo) "video" else "image"
            if (bytes != null) {
                val json = if (isVideo) {
                    ApiClient.uploadCommentMedia(bytes, "tv_comment_video.mp4", "video")
                } else {
                    ApiClient.uploadCommentImage(bytes, "tv_comment.jpg")
                }
                if (json != null) {
                    try {
                        val obj = JSONObject(json)
                        // Prefer "media_url", fall back to "image_url"
                        finalImageUrl = obj.optString("media_url", obj.optString("image_url"))
                    } catch (_: Exception) { }
                }
            }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; any other error leaves
                // the URL unset and ends in the failure toast.
                if (e is CancellationException) throw e
            } finally {
                // Runs even on cancellation, so the upload indicator is never left on.
                isUploadingImage.value = false
            }
            // Keep the selection and skip sending when the media URL is missing
            if (finalImageUrl.isNullOrEmpty()) {
                Toast.makeText(context, "Failed to upload media", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // When onSendWithImage is absent, onSend is called and the resolved media URL and type are
        // dropped.
        if (onSendWithImage != null) {
            onSendWithImage(finalImageUrl, finalMimeType)
        } else {
            onSend()
        }
        selectedImageUri.value = null
        selectedGifUrl.value = null
        suggestions.value = emptyList<UserSuggestion>()
        mentionPrefix.value = null
        keyboardController?.hide()
    }
}
