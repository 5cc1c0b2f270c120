package com.lanrelin.plus.ui.profile

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.MyComment

// Opens the edit dialog prefilled with the comment's current text.
internal class MyCommentEditClick(
    private val item: MyComment,
    private val editingComment: MutableState<MyComment?>,
    private val editDialogText: MutableState<String>
) : () -> Unit {
    override fun invoke() = onClick()
    private fun onClick() {
        // A non-null editingComment shows the dialog, and its text starts as the comment's current
        // text.
        editingComment.value = item
        editDialogText.value = item.commentText
    }
}
