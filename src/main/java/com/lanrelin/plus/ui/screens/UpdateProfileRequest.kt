/*
 * Sends profile changes and, when the update succeeds, copies the returned display name and
 * username into UserDataStore.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore

import org.json.JSONObject

suspend fun submitProfileUpdate(
    updates: Map<String, String>,
    snackbarHostState: SnackbarHostState,
    editProfileError: MutableState<String?>,
    showEditProfileDialog: MutableState<Boolean>
) {
    // Clears any earlier error so a stale message does not linger.
    editProfileError.value = null

    val response = ApiClient.updateProfile(updates)

    if (response != null) {
        val json = JSONObject(response)
        val newDisplayName = json.optString("display_name")
        val newUsername = json.optString("username")
        // A non-null response with a blank or missing display_name is read as a name clash, so the
        // dialog stays open with an error; a null response changes nothing.
        if (newDisplayName.isNotBlank()) {
            UserDataStore.displayName = newDisplayName
            UserDataStore.username = newUsername
            showEditProfileDialog.value = false
            snackbarHostState.showSnackbar("Profile updated successfully")
        } else {
            editProfileError.value = "That username is already taken, please choose another."
        }
    }
}
