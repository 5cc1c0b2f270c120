package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RefreshCommentsHandler(
    private val scope: CoroutineScope,
    private val mediaId: String,
    private val mediaType: String,
    private val comments: MutableState<List<Comment>>
) : Function1<Comment, Unit> {
    /**
     * The updated comment is ignored, and the whole list is refetched for mediaId and mediaType.
     */
    override operator fun invoke(updated: Comment) {
        scope.launch { refreshComments(mediaId, mediaType, comments) }
    }
}
