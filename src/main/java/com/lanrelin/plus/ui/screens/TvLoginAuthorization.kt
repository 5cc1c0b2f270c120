package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient

import org.json.JSONObject

/**
 * A response carrying a success or error key counts as success only when success is true; any other
 * response containing one of these substrings counts as success.
 */
suspend fun runTvLoginAuthorization(
    targetCode: String,
    context: Context,
    onDismiss: () -> Unit,
    isAuthorizing: MutableState<Boolean>,
    statusMessage: MutableState<String>
) {
    val response = ApiClient.authorizeTvLogin(targetCode)
    // Cleared before branching so both outcomes re-enable the UI.
    isAuthorizing.value = false

    if (response != null && (runCatching { JSONObject(response) }.getOrNull()?.takeIf { it.has("success") || it.has("error") }?.optBoolean("success") ?: (response.contains("success") || response.contains("authorized") || response.contains("true")))) {
        Toast.makeText(context, "TV Authorized Successfully!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        statusMessage.value = try {
            // Null becomes an empty string, which JSONObject rejects, so the catch supplies the
            // message.
            JSONObject(response ?: "").optString("error", "Invalid or expired TV code")
        } catch (e: Exception) {
            "Invalid TV code"
        }
    }
}
