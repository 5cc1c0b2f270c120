/*
 * Uploads a recorded voice-comment file as audio media and takes the media URL from the JSON
 * reply. It then builds an AudioCommentPostAction on the main thread from that URL, the text and
 * the composer state holders, and invokes it at once. If anything throws along the way, it only
 * clears the uploading flag, on the main thread.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.ShortDramaComment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadAndPostComment(
    audioFile: File,
    text: String,
    onPostComment: (String, Int?, String?, String?) -> Unit,
    onTextChange: (String) -> Unit,
    context: Context,
    isUploadingImage: MutableState<Boolean>,
    replyingTo: MutableState<ShortDramaComment?>,
    selectedImageUri: MutableState<Uri?>,
    selectedGifUrl: MutableState<String?>
) {
    try {
        val bytes = audioFile.readBytes()

        val uploadResponse = ApiClient.uploadCommentMedia(
            bytes,
            "drama_voice_comment.m4a",
            "audio"
        )

        // A null or non-JSON response gives null here rather than throwing, so mediaUrl then ends
        // up null.
        val uploadJson = try {
            JSONObject(uploadResponse ?: "")
        } catch (e: Exception) {
            null
        }

        // First non-blank URL field of the upload response
        val mediaUrl = listOf(
            "media_url",
            "url",
            "image_url",
            "file_url"
        ).firstNotNullOfOrNull { key ->
            uploadJson?.optString(key)?.takeIf { it.isNotBlank() }
        }

        // Compose state is written on the main thread. The trailing () calls the newly built
        // action right away.
        withContext(Dispatchers.Main) {
            AudioCommentPostAction(
                uploadedUrl = mediaUrl,
                onPostComment = onPostComment,
                onTextChange = onTextChange,
                context = context,
                isUploadingImageState = isUploadingImage,
                replyingToState = replyingTo,
                selectedImageUriState = selectedImageUri,
                selectedGifUrlState = selectedGifUrl,
                text = text
            )()
        }
    } catch (e: Exception) {
        // Resetting the flag after a failed read or upload stops the composer from staying in its
        // uploading state.
        withContext(Dispatchers.Main) {
            isUploadingImage.value = false
        }
    }
}
