/*
 * Bans the author of a comment through ApiClient and reports the result with a Toast. The request
 * runs first, the confirm dialog closes when it returns, and then the raw response text is judged
 * by substring checks. On success the comment is removed through onDelete and the author's id is
 * passed to onBan.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment

import org.json.JSONObject

class BanUserAction(
    private val comment: Comment,
    private val context: Context,
    private val onDelete: (Comment) -> Unit,
    private val onBan: (Int) -> Unit,
    private val showBanConfirmDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        var isSuccess = true
        try {
            Log.d("BAN_DEBUG", "Attempting to ban user ID: ${comment.user_id}")
            // A null or blank username falls back to the numeric id as text, e.g. user_id 42 sends
            // "42".
            val targetUser = comment.username.takeIf { !it.isNullOrBlank() } ?: comment.user_id.toString()
            val res = ApiClient.banUser(targetUser)
            showBanConfirmDialog.value = false

            // The failure markers are checked first, so any response containing "error" fails even
            // if it also contains "success".
            if (res == null || res.contains("error") || res.contains("\"success\":false")) {
                isSuccess = false
            } else if (!res.contains("success") && !res.contains("banned") && !res.contains("true") && !res.contains("user_id")) {
                isSuccess = false
            }

            if (isSuccess) {
                Toast.makeText(context, "User banned successfully", Toast.LENGTH_SHORT).show()
                onDelete(comment)
                onBan(comment.user_id)
            } else {
                var err = "Failed to ban user"
                try {
                    // A null or non-JSON response makes JSONObject throw, so the default message
                    // stays.
                    err = JSONObject(res ?: "").optString("error", "Failed to ban user")
                } catch (_: Exception) {}
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            // The dialog is closed here too, because an exception from banUser skips the earlier
            // close.
            showBanConfirmDialog.value = false
            Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
        }
    }
}
