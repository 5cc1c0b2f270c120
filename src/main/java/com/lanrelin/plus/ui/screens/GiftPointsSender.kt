/*
 * Sends a points gift to the typed username through ApiClient, then clears the loading flag. On
 * success it shows a toast, then calls onSuccess and then onDismiss. On failure it only writes a
 * message into errorMessage.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import org.json.JSONObject

suspend fun sendGiftPoints(
    amount: Int,
    context: Context,
    onSuccess: () -> Unit,
    onDismiss: () -> Unit,
    usernameInput: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val targetUsername = usernameInput.value
    val response = ApiClient.giftPoints(targetUsername, amount)
    isLoading.value = false

    // The server may answer with a JSON object or a bare "true".
    if (response != null && (response.contains("\"success\":true") || response.trim() == "true")) {
        // The receiver name comes from the JSON "receiver" field. A bare "true" reply does not
        // parse as an object, so the catch falls back to the typed username.
        val receiverName = try {
            val jsonObj = JSONObject(response)
            jsonObj.optString("receiver", usernameInput.value)
        } catch (e: Exception) {
            usernameInput.value
        }

        Toast.makeText(context, "Successfully sent $amount points to @$receiverName!", Toast.LENGTH_LONG).show()
        onSuccess()
        onDismiss()
    } else {
        val errorMsg = try {
            // A null response becomes an empty string, which JSONObject rejects, so the message
            // ends in ": null".
            val jsonObj = JSONObject(response ?: "")
            jsonObj.optString("error", "Failed to send points")
        } catch (e: Exception) {
            "Failed to send points: $response"
        }
        errorMessage.value = errorMsg
    }
}
