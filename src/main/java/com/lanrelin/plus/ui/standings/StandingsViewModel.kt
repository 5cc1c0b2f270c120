package com.lanrelin.plus.ui.standings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FootballRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel for the Standings screen.
 *
 * Holds UI state and a default league (Premier League). Call [loadStandings] to
 * fetch data for a different league or sport.
 */
class StandingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FootballRepository(application.applicationContext)

    private val _uiState = MutableStateFlow<StandingsUiState>(StandingsUiState.Loading)
    val uiState: StateFlow<StandingsUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        // Default league: Premier League (key "eng.1").
        loadStandings("soccer", "eng.1")
    }

    /**
     * Load standings for the given [sport] and [leagueKey].
     * Emits [StandingsUiState.Success] or [StandingsUiState.Empty]
     * through [uiState].
     */
    fun loadStandings(sport: String, leagueKey: String) {
        // Launched in viewModelScope, so collection stops when the ViewModel is cleared.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Reset to Loading first so the previous league's table is not shown while the new one
            // is fetched.
            _uiState.value = StandingsUiState.Loading
            // The flow may emit more than once, and each emission replaces the current state.
            repository.getStandings(sport = sport, league = leagueKey).collect { teams ->
                _uiState.value = when {
                    // An empty list maps to Empty rather than to a Success with no rows.
                    teams.isEmpty() -> StandingsUiState.Empty
                    else -> StandingsUiState.Success(
                        teams = teams,
                        sport = sport,
                        leagueKey = leagueKey,
                    )
                }
            }
        }
    }
}
