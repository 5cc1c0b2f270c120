/*
 * Reads the picked image, uploads it as an avatar in the current mode, stores any returned URLs
 * and confirms with a snackbar.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore
import org.json.JSONObject

internal suspend fun uploadProfileImage(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    avatarUploadMode: MutableState<String>
) {
    val stream = context.contentResolver.openInputStream(uri)
    // Without a stream, nothing is uploaded and no message is shown.
    val bytes = stream?.use { it.readBytes() } ?: return
    val mode = avatarUploadMode.value
    val res = ApiClient.uploadAvatar(bytes, "avatar.jpg", mode)
    if (res != null) {
        try {
            // Malformed JSON falls into the empty catch, so no URL changes and no snackbar
            // appears.
            val obj = JSONObject(res)
            val newUrl = obj.optString("avatar_url")
            val newKidsUrl = obj.optString("kids_avatar_url")
            // A missing key gives an empty string, so that stored URL keeps its old value.
            if (newUrl.isNotBlank()) UserDataStore.avatarUrl = newUrl
            if (newKidsUrl.isNotBlank()) UserDataStore.kidsAvatarUrl = newKidsUrl
            snackbarHostState.showSnackbar("Photo updated successfully")
        } catch (_: Exception) {}
    }
}
