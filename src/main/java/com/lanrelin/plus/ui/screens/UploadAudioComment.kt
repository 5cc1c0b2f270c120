/*
 * Uploads a recorded voice comment as media type "audio" and hands the returned link to
 * sendUploadedAudioComment. The whole file is read into memory, and the reply is parsed as JSON. A
 * null or non-JSON reply leaves json null, so uploadedUrl is null and the failure toast shows. An
 * exception from reading or uploading skips the toast and only clears the uploading flag.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadAudioComment(
    audioFile: File,
    onSendWithImage: ((String, String) -> Unit)?,
    onSend: () -> Unit,
    context: Context,
    isUploadingImage: MutableState<Boolean>
) {
    try {
        val result = ApiClient.uploadCommentMedia(
            audioFile.readBytes(),
            "tv_voice_comment.m4a",
            "audio"
        )

        val json = try {
            JSONObject(result ?: "")
        } catch (_: Exception) {
            null
        }

        // The server may return the link under any of these keys; the first non-blank one wins.
        val uploadedUrl = listOf("media_url", "url", "image_url", "file_url")
            .asSequence()
            .map { key -> json?.optString(key).orEmpty() }
            .firstOrNull { it.isNotBlank() }

        // Switching to Main keeps the MutableState write and the Toast on the UI thread.
        withContext(Dispatchers.Main) {
            sendUploadedAudioComment(
                uploadedUrl = uploadedUrl,
                onSendWithImage = onSendWithImage,
                onSend = onSend,
                context = context,
                isUploadingImage = isUploadingImage
            )
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            clearUploadingImage(isUploadingImage)
        }
    }
}
