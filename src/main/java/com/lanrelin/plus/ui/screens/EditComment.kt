package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanrelin.plus.data.Comment

private class EditComment(
    private val editingComment: MutableState<Comment?>,
    private val commentTextField: MutableState<TextFieldValue>
) : Function1<Comment, Unit>{
    
    override operator fun invoke(it: Comment) {
        editingComment.value = it
        // Puts the comment's text in the field with the cursor at its end. For example, "nice"
        // places it at 4.
        commentTextField.value = TextFieldValue(it.comment_text, TextRange(it.comment_text.length))
    }
}
