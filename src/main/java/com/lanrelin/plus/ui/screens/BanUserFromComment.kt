/*
 * Asks the server to ban a comment's author and closes the confirm dialog whatever the outcome. On
 * success it shows a toast, removes the comment and passes the author's ID on through the two
 * callbacks. Failures show a toast instead.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import org.json.JSONObject

internal suspend fun banUserFromComment(
    comment: Comment,
    context: Context,
    onDelete: (Comment) -> Unit,
    onBan: (Int) -> Unit,
    showBanConfirmDialog: MutableState<Boolean>,
) {
    try {
        Log.d("BAN_DEBUG", "Attempting to ban user ID: ${comment.user_id}")
        // Falls back to the numeric user ID as text when the username is blank.
        val res = ApiClient.banUser(comment.username.ifBlank { comment.user_id.toString() })

        showBanConfirmDialog.value = false

        // Success is judged from the raw response text. Any "error" or "\"success\":false" rejects
        // it; otherwise one listed word must appear, so a body holding only "banned" passes.
        val isSuccess = res != null && !res.contains("error") && !res.contains("\"success\":false") && (res.contains("success") || res.contains("banned") || res.contains("true") || res.contains("user_id"))

        if (isSuccess) {
            Toast.makeText(context, "User banned successfully", Toast.LENGTH_SHORT).show()
            onDelete(comment)
            onBan(comment.user_id)
        } else {
            val errMsg = try {
                // A null or non-JSON response falls back to the generic message.
                JSONObject(res ?: "").optString("error", "Failed to ban user")
            } catch (e: Exception) { "Failed to ban user" }
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        showBanConfirmDialog.value = false
        Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
    }
}
