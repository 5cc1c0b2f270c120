package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanrelin.plus.data.Comment

private class ReplyToComment(
    private val comment: Comment,
    private val replyingTo: MutableState<Comment?>,
    private val commentTextField: MutableState<TextFieldValue>
) : Function0<Unit>{
    
    override operator fun invoke() {
        replyingTo.value = comment
        // A null or blank username falls back to display_name, then to "user".
        val username = comment.username?.takeIf { it.isNotBlank() } ?: comment.display_name ?: "user"
        val mention = "@$username "
        val currentText = commentTextField.value.text
        // Text that already starts with @ is kept. Otherwise the field becomes the mention with
        // the cursor after its trailing space.
        if (!currentText.startsWith("@")) {
            commentTextField.value = TextFieldValue(mention, TextRange(mention.length))
        }
    }
}
