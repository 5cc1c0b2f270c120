package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.PlaybackSource
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.openPlayer(movie: TmdbMovie, source: PlaybackSource, season: Int? = null, episode: Int? = null, resumePositionMs: Long? = null) =
    navigateTo(Screen.Player(movie, source, season, episode, resumePositionMs))

// The anime player builds its embed URLs from the sources itself, so no stream URL is passed.
fun MainViewModel.playAnime(show: MegaPlayShow, episode: Int, resumePositionMs: Long = 0L) =
    navigateTo(Screen.AnimePlayer(show, episode, "", resumePositionMs = resumePositionMs))

/**
 * Saves where the user stopped (DataStore, and the account's history when signed in), then
 * reloads the continue-watching row so the title shows there at this position.
 */
fun MainViewModel.savePlaybackProgress(id: String, positionMs: Long, season: Int?, episode: Int?) {
    viewModelScope.launch {
        repository.saveWatchProgress(id, positionMs, season, episode)
        if (UserDataStore.isLoggedIn) {
            val type = if (season != null || episode != null) "tv" else "movie"
            runCatching { ApiClient.updateHistory(id, type, season, episode, (positionMs / 1000).toInt()) }
        }
        runCatching { loadHomeExtras(MainViewModel.CoreContent(), _uiState.value.apiKey) }
    }
}
