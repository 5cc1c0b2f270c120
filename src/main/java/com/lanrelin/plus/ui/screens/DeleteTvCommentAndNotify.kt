/*
 * Deletes a TV comment on the server and calls onDelete only for a non-null response.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment

internal suspend fun deleteTvCommentAndNotify(comment: Comment, onDelete: (Comment) -> Unit) {
    val res = ApiClient.deleteTvComment(comment.id)
    if (res != null) onDelete(comment)
}
