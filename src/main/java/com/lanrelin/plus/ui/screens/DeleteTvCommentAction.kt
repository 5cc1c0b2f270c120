/*
 * A comment-delete callback for a TV channel's comment list. Invoking it with a comment launches,
 * on the given scope, a delete by the comment's id, then reloads the channel's comments into the
 * shared state.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.TvChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implementing (Comment) -> Unit lets an instance be passed wherever a plain comment callback is
 * expected.
 */
internal class DeleteTvCommentAction(
    private val scope: CoroutineScope,
    private val onDeleteComment: (Int) -> Unit,
    private val channel: TvChannel,
    private val comments: MutableState<List<Comment>>
) : (Comment) -> Unit {
    override fun invoke(it: Comment) {
        scope.launch {
            onDeleteComment(it.id)
            // onDeleteComment returns nothing to await, so the reload waits a fixed 400 ms first.
            delay(400)
            refreshComments(channel, comments)
        }
    }
}
