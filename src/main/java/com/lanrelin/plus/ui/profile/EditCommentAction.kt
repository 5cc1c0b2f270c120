package com.lanrelin.plus.ui.profile

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save an edit to a comment via the source-appropriate endpoint, then reset
 * dialog state and refresh. live_tv comments use the TV endpoint; every
 * other source uses the regular comment endpoint.
 */
internal suspend fun editCommentAction(
    target: com.lanrelin.plus.data.MyComment,
    newText: String,
    loadData: () -> kotlinx.coroutines.Job,
    editingComment: MutableState<com.lanrelin.plus.data.MyComment?>
) {
    // Runs on the caller's dispatcher; if this call throws, the dialog stays open and nothing
    // reloads.
    when (target.source) {
        "live_tv" -> ApiClient.editTvComment(target.id, newText)
        else -> ApiClient.editComment(target.id, newText)
    }
    // State is cleared and loadData runs on Main, only after the edit call returns.
    withContext(Dispatchers.Main) {
        editingComment.value = null
        loadData()
    }
}
