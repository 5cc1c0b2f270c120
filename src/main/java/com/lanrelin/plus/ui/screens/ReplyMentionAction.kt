/*
 * Marks a comment as the reply target and seeds the input with an @mention of its author.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ShortDramaComment

class ReplyMentionAction(
    private val comment: ShortDramaComment,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val replyingToState: MutableState<ShortDramaComment?>,
) : () -> Unit {
    override fun invoke() {
        replyingToState.value = comment
        // For example, username "" and displayName null give "@user ".
        val target = comment.username?.ifBlank { null } ?: comment.displayName ?: "user"
        val mention = "@$target "
        // Text already starting with @ is kept, but the reply target still changes.
        if (!text.startsWith("@")) {
            onTextChange(mention)
        }
    }
}
