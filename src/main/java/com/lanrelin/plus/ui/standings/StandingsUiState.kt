/*
 * The standings screen's three states: loading, nothing to show, or one league's groups with its
 * sport and key.
 */
package com.lanrelin.plus.ui.standings

import com.lanrelin.plus.model.LeagueStandingsGroupDto

sealed interface StandingsUiState {
    object Loading : StandingsUiState
    object Empty : StandingsUiState
    data class Success(
        val teams: List<LeagueStandingsGroupDto>,
        val sport: String,
        val leagueKey: String
    ) : StandingsUiState
}

data class LeagueOption(val key: String, val name: String, val sport: String = "soccer")
