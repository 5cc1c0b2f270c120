package com.lanrelin.plus.ui.profile

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete a comment via the source-appropriate endpoint, then refresh.
 * reelshort, dramabox and short_drama use the short-drama deletion endpoint,
 * live_tv uses the TV endpoint; everything else is a movie/series comment.
 */
internal suspend fun deleteCommentAction(
    target: com.lanrelin.plus.data.MyComment,
    loadData: () -> kotlinx.coroutines.Job,
    deletingComment: MutableState<com.lanrelin.plus.data.MyComment?>
) {
    // Any source not listed falls to the movie/series endpoint, so short-drama sources must appear
    // here.
    when (target.source) {
        "reelshort", "dramabox",
        "short_drama" -> ApiClient.deleteShortDramaComment(target.id)
        "live_tv" -> ApiClient.deleteTvComment(target.id)
        else -> ApiClient.deleteComment(target.id)
    }
    // Reached only if deletion didn't throw; clearing the pending comment hides the confirmation
    // before reloading.
    withContext(Dispatchers.Main) {
        deletingComment.value = null
        loadData()
    }
}
