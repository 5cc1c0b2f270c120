/*
 * Puts the comment input into edit mode for the given comment. It clears any reply target, loads
 * the comment's text into the field and opens the input.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanrelin.plus.data.Comment

internal class StartEditCommentAction(
    private val replyingTo: MutableState<Comment?>,
    private val editingComment: MutableState<Comment?>,
    private val commentTextField: MutableState<TextFieldValue>,
    private val showCommentInput: MutableState<Boolean>
) : (Comment) -> Unit {
    override fun invoke(target: Comment) {
        replyingTo.value = null
        editingComment.value = target
        // The selection is collapsed at the end of the text, so the cursor sits after the last
        // character. For a 12-character comment this is TextRange(12).
        commentTextField.value = TextFieldValue(
            text = target.comment_text,
            selection = TextRange(target.comment_text.length)
        )
        showCommentInput.value = true
    }
}
