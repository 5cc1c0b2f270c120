/*
 * Suspending refresh: raises isRefreshing, reloads this media's comments into the given state,
 * calls onRefresh, then lowers the flag, in that order.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.Comment

private suspend fun refreshDetails(
        onRefresh: () -> Unit,
        isRefreshing: MutableState<Boolean>,
        mediaId: String,
        mediaType: String,
        comments: MutableState<List<Comment>>) {
    isRefreshing.value = true
    refreshComments(mediaId, mediaType, comments)
    onRefresh()
    isRefreshing.value = false
}
