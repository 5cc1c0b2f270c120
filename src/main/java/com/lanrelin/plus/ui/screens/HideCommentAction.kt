package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import kotlinx.coroutines.CoroutineScope

internal class HideCommentAction(
    private val hiddenComment: Comment,
    private val commentSnackbarHostState: SnackbarHostState,
    private val mediaId: String,
    private val mediaType: String,
    private val comments: MutableState<List<Comment>>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Hides the comment first, then offers UNDO. showSnackbar suspends until the snackbar is
     * dismissed, times out or its action is tapped.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        ApiClient.hideComment(hiddenComment.id, "comments")
        val result: SnackbarResult = commentSnackbarHostState.showSnackbar("Comment hidden", actionLabel = "UNDO", duration = SnackbarDuration.Short)
        // Only UNDO refetches. On timeout or dismissal the comments list is left as it is.
        if (result == SnackbarResult.ActionPerformed) {
            ApiClient.unhideComment(hiddenComment.id, "comments")
            refreshComments(mediaId, mediaType, comments)
        }
    }
}
