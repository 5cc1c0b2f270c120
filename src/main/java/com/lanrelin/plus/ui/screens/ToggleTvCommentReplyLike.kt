/*
 * Flips a TV comment's like on the server and mirrors the change in the shared liked-ID set and
 * the local counter. The in-flight flag is cleared in a finally block, so it is reset even when
 * the call throws.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.UserDataStore

internal suspend fun toggleTvCommentReplyLike(
    isLiked: Boolean,
    comment: Comment,
    localLikeCount: MutableIntState,
    isLikeInFlight: MutableState<Boolean>,
) {
    try {
        if (isLiked) { // Was liked
            // The set and the count change only after this call returns without throwing; its
            // result is not checked.
            ApiClient.unlikeTvComment(comment.id)
            UserDataStore.likedCommentIds.remove(comment.id)
            localLikeCount.intValue = localLikeCount.intValue - 1
        } else {
            ApiClient.likeTvComment(comment.id)
            UserDataStore.likedCommentIds.add(comment.id)
            localLikeCount.intValue = localLikeCount.intValue + 1
        }
    } finally {
        isLikeInFlight.value = false
    }
}
