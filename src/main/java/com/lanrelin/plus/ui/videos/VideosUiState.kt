/*
 * Models what the videos screen can show: loading, empty, an error message, or a loaded list with
 * paging flags.
 */
package com.lanrelin.plus.ui.videos

import com.lanrelin.plus.model.VideoItemDto

sealed interface VideosUiState {
    object Loading : VideosUiState
    object Empty : VideosUiState
    data class Error(val message: String) : VideosUiState
    /**
     * The defaults describe an empty list that is not loading more and may still page further.
     */
    data class Success(
        val videos: List<VideoItemDto> = emptyList(),
        val isLoadingMore: Boolean = false,
        val hasMore: Boolean = true
    ) : VideosUiState
}
