/*
 * Holds the match detail screen's state as a StateFlow. loadDetail fetches the match, vote stats,
 * reminder flag, videos and news from FootballRepository, then emits Success or Error. castVote
 * and toggleReminder act only on a Success state, replacing single fields through copy. If the
 * loaded match is live, a polling coroutine keeps refreshing its score, status and minute. pollJob
 * is the one shared handle, so a new poll replaces the old one and onCleared stops it.
 */
package com.lanrelin.plus.ui.detail

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.FootballRepository
import com.lanrelin.plus.model.NewsItemDto
import com.lanrelin.plus.model.VideoItemDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * matchId is fixed for the ViewModel's lifetime and is passed to every repository call.
 */
class MatchDetailViewModel(
    application: Application,
    private val matchId: String
) : AndroidViewModel(application) {
    private val repository = FootballRepository(application.applicationContext)
    private val _uiState = MutableStateFlow<MatchDetailUiState>(MatchDetailUiState.Loading)
    val uiState: StateFlow<MatchDetailUiState> = _uiState.asStateFlow()
    /**
     * At most one poll runs at a time, because startLivePoll cancels this job before launching a
     * new one.
     */
    private var pollJob: Job? = null

    init {
        loadDetail()
    }

    /**
     * Public so it can be called again to retry. Each call first resets the state to Loading.
     */
    fun loadDetail() {
        viewModelScope.launch {
            _uiState.value = MatchDetailUiState.Loading

            val match = repository.getMatchDetail(matchId)
            val voteData = repository.getVoteStats(matchId)
            val remindedIds = repository.getRemindedMatchIds()
            val isMatchReminded = remindedIds.contains(matchId)

            var videos = emptyList<VideoItemDto>()
            var news = emptyList<NewsItemDto>()

            // With no match the query falls back to "football". A null team name is interpolated
            // as the text "null".
            val searchQuery = match?.let { "${it.team1?.displayName} vs ${it.team2?.displayName}" } ?: "football"
            // collect suspends until the flow completes, and each emission overwrites the list, so
            // the last one wins.
            repository.getVideos(searchQuery).collect { videos = it }
            repository.getNews("en").collect { news = it }

            // A null match yields Error even when votes, videos or news loaded.
            if (match != null) {
                _uiState.value = MatchDetailUiState.Success(
                    match = match,
                    voteData = voteData,
                    videos = videos,
                    news = news,
                    isReminded = isMatchReminded
                )

                // SMART POLL: Live ಆಗಿರೋ ಮ್ಯಾಚ್‌ಗಳಾಗಿದ್ದರೆ ಬ್ಯಾಕ್‌ಗ್ರೌಂಡ್ ಪೋಲಿಂಗ್ ಶುರು ಮಾಡಿ
                if (match.status?.lowercase() == "live") {
                    startLivePoll()
                }
            } else {
                _uiState.value = MatchDetailUiState.Error("Match details unavailable")
            }
        }
    }

    fun castVote(pick: String) {
        viewModelScope.launch {
            val updatedVote = repository.castVote(matchId, pick)
            val current = _uiState.value
            // If the state is not Success or the vote result is null, the result is dropped
            // without a toast.
            if (current is MatchDetailUiState.Success && updatedVote != null) {
                _uiState.value = current.copy(voteData = updatedVote)
                Toast.makeText(getApplication(), "Vote submitted! 🗳️", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun toggleReminder() {
        viewModelScope.launch {
            // Does nothing unless the screen is in Success.
            val current = _uiState.value as? MatchDetailUiState.Success ?: return@launch
            val newStatus = !current.isReminded
            val action = if (newStatus) "set" else "cancel"
            val label = "${current.match.team1?.displayName ?: "Team1"} vs ${current.match.team2?.displayName ?: "Team2"}"

            // A missing kickoff is sent as 0L.
            val success = repository.setReminder(matchId, label, current.match.kickoff ?: 0L, action)
            if (success) {
                // Rebuilds the saved set from the stored ids rather than from UI state, then adds
                // or removes only this match.
                val updatedIds = repository.getRemindedMatchIds().toMutableSet()
                if (newStatus) {
                    updatedIds.add(matchId)
                    Toast.makeText(getApplication(), "You'll get notified once the Match is Live", Toast.LENGTH_SHORT).show()
                } else {
                    updatedIds.remove(matchId)
                }
                repository.saveRemindedMatchIds(updatedIds)
                // UI state changes only after the repository reports success.
                _uiState.value = current.copy(isReminded = newStatus)
            }
        }
    }

    private fun startLivePoll() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The loop ends only when the job is cancelled; delay is the cancellation point. A
            // status change away from live does not stop it.
            while (true) {
                val liveInfo = repository.getScoreRate(matchId)
                if (liveInfo != null) {
                    val currentSuccess = _uiState.value as? MatchDetailUiState.Success

                    if (currentSuccess != null) {
                        // Each field keeps its current value when the live response omits it. For
                        // example, a null score leaves the previous score shown.
                        val updatedTeam1 = currentSuccess.match.team1?.copy(score = liveInfo.score?.team1 ?: currentSuccess.match.team1?.score)
                        val updatedTeam2 = currentSuccess.match.team2?.copy(score = liveInfo.score?.team2 ?: currentSuccess.match.team2?.score)
                        val updatedMatch = currentSuccess.match.copy(
                            status = liveInfo.status ?: currentSuccess.match.status,
                            minute = liveInfo.minute ?: currentSuccess.match.minute,
                            team1 = updatedTeam1,
                            team2 = updatedTeam2
                        )

                        _uiState.value = currentSuccess.copy(match = updatedMatch)
                    }

                    // ಸರ್ವರ್ ಯಾವ ಸೆಕೆಂಡ್‌ಗೆ ಸೂಚಿಸುತ್ತಾರೋ ಅಷ್ಟೇ ಆಧಾರಿತ ಪೋಲಿಂಗ್ (ಕನಿಷ್ಠ 10 ಸೆಕೆಂಡ್)
                    val nextInterval = (liveInfo.nextPoll ?: 30).coerceAtLeast(10)
                    // The server's nextPoll is clamped to at least 10 seconds: 5 becomes 10 s,
                    // null becomes 30 s, and 45 stays 45 s.
                    delay(nextInterval * 1000L)
                } else {
                    // ಡೇಟಾ ಸಿಗದಿದ್ದರೆ 30 ಸೆಕೆಂಡ್ ಬ್ಯಾಕ್‌ಆಫ್ ಆಗಿ ಪ್ರಯತ್ನ ಪಡುತ್ತದೆ
                    delay(30000)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the live poll when the ViewModel is discarded.
        pollJob?.cancel()
    }
}
