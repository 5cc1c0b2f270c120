/*
 * Sends either a comment edit or a new post, then removes the optimistic placeholder. On success
 * it refreshes the list. On failure it shows the error and restores the user's text, reply target,
 * edit target and input bar so they can try again.
 */
package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import org.json.JSONObject

internal suspend fun submitComment(
        originalEditingComment: Comment?,
        textToSend: String,
        mediaId: String,
        mediaType: String,
        originalReplyingTo: Comment?,
        context: Context,
        comments: MutableState<List<Comment>>,
        optimistic: Comment,
        commentTextField: MutableState<TextFieldValue>,
        replyingTo: MutableState<Comment?>,
        editingComment: MutableState<Comment?>,
        showInputBar: MutableState<Boolean>,
        imageUrl: String? = null,
        attachmentType: String? = null) {
    // An edit is chosen whenever originalEditingComment is non-null, and it sends only the text;
    // imageUrl and attachmentType go out only with new posts, which reply to originalReplyingTo
    // when it is set.
    val response =
            if (originalEditingComment != null) {
                ApiClient.editComment(originalEditingComment.id, textToSend)
            } else {
                ApiClient.postComment(mediaId, mediaType, textToSend, originalReplyingTo?.id, imageUrl, attachmentType)
            }
    // Drop the optimistic placeholder before refreshing or rolling back
    comments.value = comments.value.filter { it.id != optimistic.id }
    // Failure means a null response or any body containing the quoted key "error"; for example
    // {"error":"Too long"} toasts Too long, and a body that is not valid JSON toasts the default
    // message.
    if (response == null || response.contains("\"error\"")) {
        val errorMsg =
                try {
                    if (response != null) JSONObject(response).optString("error", "Failed to post comment")
                    else "Network error"
                } catch (e: Exception) { "Failed to post comment" }
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        // Restore comment text so the user doesn't lose it
        commentTextField.value = TextFieldValue(textToSend, TextRange(textToSend.length))
        replyingTo.value = originalReplyingTo
        editingComment.value = originalEditingComment
        showInputBar.value = true
    } else {
        // On success the list is reloaded through refreshComments instead of keeping the
        // placeholder.
        refreshComments(mediaId, mediaType, comments)
    }
}
