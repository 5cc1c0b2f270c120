/*
 * Models UI state as one of four cases, where only Success carries data: match, video and news
 * lists plus the current sport, filter, league, reminders and search text.
 */
package com.lanrelin.plus.ui.home

import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.model.VideoItemDto

sealed interface FootballUiState {
    object Loading : FootballUiState
    data class Error(val message: String) : FootballUiState
    object Empty : FootballUiState
    /**
     * Every field has a default, so Success() alone gives empty lists, sport "soccer", filter ALL,
     * no league, no reminders and an empty search.
     */
    data class Success(
        val matches: List<MatchDto> = emptyList(),
        val videos: List<VideoItemDto> = emptyList(),
        val news: List<NewsItemDto> = emptyList(),
        val selectedSport: String = "soccer",
        val selectedFilter: MatchFilter = MatchFilter.ALL,
        val selectedLeague: String? = null,
        val remindedMatchIds: Set<String> = emptySet(),
        val teamSearchQuery: String = ""
    ) : FootballUiState
}
