/*
 * Toggles a comment's like through the API, then updates the liked-ID set and the shown count by
 * one.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.UserDataStore

suspend fun commentLikeToggle(isLiked: Boolean, comment: Comment, localLikeCount: MutableIntState) {
    // If the API call throws, neither local update runs.
    if (isLiked) {
        ApiClient.unlikeComment(comment.id)
        UserDataStore.likedCommentIds.remove(comment.id)
        localLikeCount.intValue = localLikeCount.intValue - 1
    } else {
        ApiClient.likeComment(comment.id)
        UserDataStore.likedCommentIds.add(comment.id)
        localLikeCount.intValue = localLikeCount.intValue + 1
    }
}
