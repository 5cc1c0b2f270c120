/*
 * Reports a comment with a reason and shows the outcome in a toast, all inside a coroutine on the
 * given scope.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.ShortDramaComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ReportCommentHandler(
    private val scope: CoroutineScope,
    private val context: Context,
) : (ShortDramaComment, String) -> Unit {
    override fun invoke(reportedComment: ShortDramaComment, reason: String) {
        scope.launch {
            val reportResponse = ApiClient.reportComment(reportedComment.id, "short_drama_comments", reason)
            // A null response, or any response text containing "error", counts as a failure.
            val isError = reportResponse == null || reportResponse.contains("error")
            if (!isError) {
                Toast.makeText(context, "Thanks \u2014 a moderator will review this comment", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val message = try {
                // The toast text comes from the JSON "error" field, and a null or non-JSON
                // response makes JSONObject throw, which falls back to the generic message.
                JSONObject(reportResponse ?: "").optString("error", "Failed to report comment")
            } catch (_: Exception) {
                "Failed to report comment"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
