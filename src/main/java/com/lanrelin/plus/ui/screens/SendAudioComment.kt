/*
 * Uploads a recorded voice file as comment media and takes a link from the server's JSON reply. It
 * then switches to the main thread to clear the shared uploading flag, and either passes the link
 * on with type "audio" or shows a failure toast. The success path and the error path both reset
 * the flag.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun sendAudioComment(
    audioFile: File,
    onSendWithImage: ((String, String) -> Unit)?,
    onSend: () -> Unit,
    context: Context,
    isUploadingImage: MutableState<Boolean>
) {
    try {
        val bytes = audioFile.readBytes()
        val resp = ApiClient.uploadCommentMedia(bytes, "voice_comment.m4a", "audio")
        // A null or non-JSON reply becomes null instead of throwing, so it ends in the "Failed to
        // upload" toast, not the "Upload error" one.
        val json = try { JSONObject(resp ?: "") } catch (e: Exception) { null }
        // The first non-blank link among the known response keys wins
        val uploadedUrl = if (json != null) {
            json.optString("media_url").takeIf { it.isNotBlank() }
                ?: json.optString("url").takeIf { it.isNotBlank() }
                ?: json.optString("image_url").takeIf { it.isNotBlank() }
                ?: json.optString("file_url").takeIf { it.isNotBlank() }
        } else null
        withContext(Dispatchers.Main) {
            isUploadingImage.value = false
            if (uploadedUrl != null) {
                // invoke returns Unit when the callback exists, so onSend runs only when
                // onSendWithImage is null, and then without the link.
                onSendWithImage?.invoke(uploadedUrl, "audio") ?: onSend()
            } else {
                Toast.makeText(context, "Failed to upload audio comment", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            isUploadingImage.value = false
            Toast.makeText(context, "Upload error", Toast.LENGTH_SHORT).show()
        }
    }
}
