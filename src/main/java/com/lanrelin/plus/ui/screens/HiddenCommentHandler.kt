/*
 * Hides a comment on the server at once, then offers an undo snackbar, and choosing UNDO unhides
 * it. Both calls and the snackbar run in one coroutine on the given scope.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.ShortDramaComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HiddenCommentHandler(
    private val scope: CoroutineScope,
    private val dramaSnackbarHostState: SnackbarHostState,
) : (ShortDramaComment) -> Unit {
    override fun invoke(hiddenComment: ShortDramaComment) {
        scope.launch {
            ApiClient.hideComment(hiddenComment.id, "short_drama_comments")
            // showSnackbar suspends until the snackbar is dismissed or its action is tapped, so
            // the unhide check runs only after that.
            val hideResult = dramaSnackbarHostState.showSnackbar(
                message = "Comment hidden",
                actionLabel = "UNDO",
                duration = SnackbarDuration.Short,
            )
            if (hideResult == SnackbarResult.ActionPerformed) {
                ApiClient.unhideComment(hiddenComment.id, "short_drama_comments")
            }
        }
    }
}
