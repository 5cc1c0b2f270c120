/*
 * Toggles a like on a comment: isLiked picks unlike or like on the server, then
 * UserDataStore.likedCommentIds and the displayed count are updated to match.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableIntState

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.UserDataStore

class LikeCommentAction(
    private val isLiked: Boolean,
    private val comment: Comment,
    private val localLikeCount: MutableIntState
) {
    suspend operator fun invoke() {
        // isLiked is fixed when the action is built, e.g. a liked comment showing 5 drops to 4 and
        // its id leaves the set.
        if (isLiked) {
            ApiClient.unlikeComment(comment.id)
            UserDataStore.likedCommentIds.remove(comment.id)
            localLikeCount.intValue -= 1
        } else {
            ApiClient.likeComment(comment.id)
            UserDataStore.likedCommentIds.add(comment.id)
            localLikeCount.intValue += 1
        }
    }
}
