/*
 * Holds the match detail screen as one of three states: loading, a loaded match with extras, or an
 * error message.
 */
package com.lanrelin.plus.ui.detail

import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.model.VideoItemDto
import com.lanrelin.plus.model.VoteResponseDto

sealed interface MatchDetailUiState {
    object Loading : MatchDetailUiState
    /**
     * Only match is required; the extras default to null, empty lists or false.
     */
    data class Success(
        val match: MatchDto,
        val voteData: VoteResponseDto? = null,
        val videos: List<VideoItemDto> = emptyList(),
        val news: List<NewsItemDto> = emptyList(),
        val isReminded: Boolean = false
    ) : MatchDetailUiState
    data class Error(val message: String) : MatchDetailUiState
}
