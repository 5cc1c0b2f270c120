/*
 * Holds the sports screen state as a StateFlow of FootballUiState and rebuilds it from three
 * repository flows (matches, highlight videos and news), which are collected in parallel. Changing
 * the sport or filter restarts that fetch. Changing the league or search query only copies the
 * current Success state. Reminder ids are loaded from the repository, toggled in memory, saved
 * back and mirrored into the state. The LIVE filter starts a loop that refetches every 30 seconds
 * until another filter is chosen or the ViewModel is cleared.
 */
package com.lanrelin.plus.ui.home

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FootballRepository
import com.lanrelin.plus.model.MatchDto
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.model.VideoItemDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FootballViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = FootballRepository(application.applicationContext)

    private val _uiState = MutableStateFlow<FootballUiState>(FootballUiState.Loading)
    val uiState: StateFlow<FootballUiState> = _uiState.asStateFlow()

    private var pollJob: Job? = null
    private var fetchJob: Job? = null
    /**
     * Reminder ids are kept in memory. They are handed to the state as a toSet copy, so later add
     * or remove calls don't alter a state that was already emitted.
     */
    private val remindedIds: MutableSet<String> = mutableSetOf()
    /**
     * A null value means no league is selected. selectSport resets it to null.
     */
    private var currentLeague: String? = null

    private var currentSport    = "soccer"
    private var currentFilter   = MatchFilter.ALL
    private var currentSearchQuery = ""  // preserved across state rebuilds

    init {
        // The ids are loaded before the first fetch, so the first Success state already marks
        // reminded matches.
        remindedIds.addAll(repository.getRemindedMatchIds())
        loadData()
    }

    fun loadData() = fetchMatches()

    fun selectSport(sportKey: String) {
        currentSport  = sportKey
        currentLeague = null
        // Don't flash Loading if Success is already showing
        if (_uiState.value !is FootballUiState.Success) {
            _uiState.value = FootballUiState.Loading
        }
        fetchMatches()
    }

    fun selectFilter(filter: MatchFilter) {
        currentFilter = filter
        // Don't flash Loading if Success is already showing
        if (_uiState.value !is FootballUiState.Success) {
            _uiState.value = FootballUiState.Loading
        }
        fetchMatches()
        if (filter == MatchFilter.LIVE) startPolling() else stopPolling()
    }

    fun selectLeague(leagueKey: String?) {
        // Choosing the same league twice clears it. For example, "x" then "x" gives null, while
        // "x" then "y" gives "y".
        currentLeague = if (currentLeague == leagueKey) null else leagueKey
        val current = _uiState.value
        // Outside Success, only the field changes, and the next rebuilt state picks it up.
        if (current is FootballUiState.Success) {
            _uiState.value = current.copy(selectedLeague = currentLeague)
        }
    }

    // Query is stored in the ViewModel so rebuilt Success states keep it
    fun updateTeamSearchQuery(query: String) {
        currentSearchQuery = query
        val current = _uiState.value
        if (current is FootballUiState.Success) {
            _uiState.value = current.copy(teamSearchQuery = currentSearchQuery)
        }
    }

    private fun fetchMatches() {
        // Cancelling the parent job also cancels its three child collectors. Without this, an old
        // sport's flows could keep overwriting the state.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            // Maps a sport key to a search phrase. Unlisted keys fall through, so "tennis" becomes
            // "tennis highlights".
            val videoQuery = when (currentSport) {
                "soccer"     -> "football highlights"
                "mma"        -> "ufc highlights"
                "football"   -> "nfl highlights"
                "basketball" -> "nba highlights"
                else         -> "$currentSport highlights"
            }

            // These locals are shared by the three child coroutines. All of them run on
            // viewModelScope's main dispatcher, so the updates happen one at a time.
            var currentMatches: List<MatchDto>      = emptyList()
            var currentVideos:  List<VideoItemDto>   = emptyList()
            var currentNews:    List<NewsItemDto>    = emptyList()

            fun updateSuccessState() {
                remindedIds.addAll(repository.getRemindedMatchIds())
                // While all three lists are empty, no state is emitted, so Loading or the previous
                // Success stays visible. The first emission of a new fetch replaces the whole
                // state, and the lists not yet loaded are empty.
                if (currentMatches.isNotEmpty() || currentVideos.isNotEmpty() || currentNews.isNotEmpty()) {
                    _uiState.value = FootballUiState.Success(
                        matches         = currentMatches,
                        videos          = currentVideos,
                        news            = currentNews,
                        selectedSport   = currentSport,
                        selectedFilter  = currentFilter,
                        selectedLeague  = currentLeague,
                        remindedMatchIds = remindedIds.toSet(),
                        teamSearchQuery = currentSearchQuery
                    )
                }
            }

            launch {
                val matchFlow = when (currentFilter) {
                    MatchFilter.ALL      -> repository.getAllMatches(currentSport)
                    MatchFilter.LIVE     -> repository.getLiveMatches(currentSport)
                    MatchFilter.UPCOMING -> repository.getUpcomingMatches(currentSport, 30)
                    MatchFilter.RESULTS  -> repository.getFinishedMatches(currentSport, 7)
                }
                matchFlow.collect { matches ->
                    currentMatches = matches
                    updateSuccessState()
                }
            }

            launch {
                repository.getVideos(videoQuery).collect { videos ->
                    currentVideos = videos
                    updateSuccessState()
                }
            }

            launch {
                repository.getNews("en").collect { news ->
                    currentNews = news
                    updateSuccessState()
                }
            }
        }
    }

    fun toggleReminder(match: MatchDto) {
        viewModelScope.launch {
            // The current membership decides whether the repository is asked to "cancel" or "set".
            val isReminded = remindedIds.contains(match.id)
            val action     = if (isReminded) "cancel" else "set"
            // When a team or kickoff is null, the label falls back to "Team1"/"Team2" and the time
            // to 0L.
            repository.setReminder(match.id, "${match.team1?.displayName ?: "Team1"} vs ${match.team2?.displayName ?: "Team2"}", match.kickoff ?: 0L, action)
            if (isReminded) {
                remindedIds.remove(match.id)
            } else {
                remindedIds.add(match.id)
                Toast.makeText(getApplication(), "You'll get notified once the Match is Live", Toast.LENGTH_SHORT).show()
            }
            // The set is saved after every change. updateSuccessState re-adds whatever the
            // repository returns, so an unsaved removal would come back.
            repository.saveRemindedMatchIds(remindedIds)
            val current = _uiState.value
            if (current is FootballUiState.Success) {
                _uiState.value = current.copy(remindedMatchIds = remindedIds.toSet())
            }
        }
    }

    fun startPolling() {
        // Cancelling first keeps at most one polling loop alive.
        stopPolling()
        pollJob = viewModelScope.launch {
            while (true) {
                // The loop waits before its first refetch, because selectFilter has just fetched.
                delay(30_000)
                fetchMatches()
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the loop along with the ViewModel.
        stopPolling()
    }
}
