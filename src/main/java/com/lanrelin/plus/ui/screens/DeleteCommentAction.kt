/*
 * Deletes a comment on the server and removes it locally through onDelete only when ApiClient
 * returns a non-null result.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment

class DeleteCommentAction(
    private val comment: Comment,
    private val onDelete: (Comment) -> Unit
) {
    suspend operator fun invoke() {
        val res = ApiClient.deleteComment(comment.id)
        if (res != null) {
            onDelete(comment)
        }
    }
}
