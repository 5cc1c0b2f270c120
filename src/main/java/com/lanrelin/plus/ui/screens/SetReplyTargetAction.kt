/*
 * Puts the comment input into reply mode for the given comment. The edit target is cleared first,
 * so only the reply target stays set.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.Comment

internal class SetReplyTargetAction(
    private val editingComment: MutableState<Comment?>,
    private val replyingTo: MutableState<Comment?>,
    private val showCommentInput: MutableState<Boolean>
) : (Comment) -> Unit {
    override fun invoke(target: Comment) {
        editingComment.value = null
        replyingTo.value = target
        showCommentInput.value = true
    }
}
