package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import com.lanrelin.plus.data.TvChannel
import com.lanrelin.plus.repository.TvRepository

// Reloads a channel's chat into the list on screen.
internal suspend fun refreshComments(channel: TvChannel, comments: MutableState<List<Comment>>) {
    comments.value = TvRepository(ApiClient).getComments(channel.id)
}

// A long press on a chat message opens its options menu.
internal fun liveTvCommentItemHandleLongPressOrMenuAction(showOptions: MutableState<Boolean>) {
    showOptions.value = true
}
