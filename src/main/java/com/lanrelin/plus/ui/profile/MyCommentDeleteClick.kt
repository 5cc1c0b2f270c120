package com.lanrelin.plus.ui.profile

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.MyComment

// Marks the comment as pending deletion so the confirmation dialog shows.
internal class MyCommentDeleteClick(
    private val item: MyComment,
    private val deletingComment: MutableState<MyComment?>
) : () -> Unit {
    override fun invoke() = onClick()
    private fun onClick() {
        // Nothing is deleted here; this only records which comment the dialog confirms.
        deletingComment.value = item
    }
}
