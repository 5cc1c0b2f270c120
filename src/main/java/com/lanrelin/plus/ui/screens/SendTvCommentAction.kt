/*
 * Sends a TV comment from a coroutine. It edits the existing comment when an edit target is set;
 * otherwise it posts a new one, possibly as a reply with an uploaded attachment. On failure it
 * removes the optimistic placeholder from the shared list, and on success it waits and then
 * reloads the channel's comments. Both branches end by clearing the sending flag.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.TvChannel
import kotlinx.coroutines.delay

internal class SendTvCommentAction(
    private val originalEditingComment: Comment?,
    private val textToSend: String,
    private val channel: TvChannel,
    private val originalReplyingTo: Comment?,
    private val uploadedImageUrl: String?,
    private val attachmentType: String?,
    private val comments: MutableState<List<Comment>>,
    private val optimistic: Comment,
    private val isSendingComment: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = if (originalEditingComment != null) {
            ApiClient.editTvComment(originalEditingComment.id, textToSend)
        } else {
            ApiClient.postTvComment(
                channel.id,
                textToSend,
                originalReplyingTo?.id,
                uploadedImageUrl,
                attachmentType
            )
        }

        // A null result, or any response text containing the quoted key error, counts as a
        // failure.
        if (result == null || result.contains("\"error\"")) {
            // Drop the optimistic comment when the request failed.
            comments.value = comments.value.filter { it.id != optimistic.id }
            isSendingComment.value = false
        } else {
            delay(1500)
            refreshComments(channel, comments)
            isSendingComment.value = false
        }
    }
}
