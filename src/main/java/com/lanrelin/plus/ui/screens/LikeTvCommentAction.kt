/*
 * Toggles the user's like on a TV comment in one suspend call. It calls the API, mirrors the
 * change in the shared set of liked ids, and moves the shown count by one. The caller raises the
 * in-flight flag before invoking, and the finally block clears it even when the API call throws.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.UserDataStore

internal class LikeTvCommentAction(
    private val isLiked: Boolean,
    private val comment: Comment,
    private val localLikeCount: MutableIntState,
    private val isLikeInFlight: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            if (isLiked) {
                ApiClient.unlikeTvComment(comment.id)
                UserDataStore.likedCommentIds.remove(comment.id)
                // The id set and the count change only after the API call returns, so a thrown
                // error leaves both as they were.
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
}
