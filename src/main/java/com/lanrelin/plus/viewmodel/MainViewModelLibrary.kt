package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.WatchlistItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// My list: the account's watchlist (watchlist.php, loaded at sign-in and kept in step by the toggles
// below) when logged in, the guest's local list otherwise.
internal suspend fun MainViewModel.loadMyList() {
    _uiState.update { it.copy(isLoadingSaved = true) }
    val entries = if (UserDataStore.isLoggedIn) UserDataStore.watchlist.toList() else UserDataStore.localWatchlist.toList()
    val myList = entries.map { MyListItem(it.media_type, it.media_id, it.added_at) }
    val movies = refreshMovieItems(myList, uiState.value.apiKey, this)
    val savedIds = repository.savedIdsFlow().first()
    _uiState.update { it.copy(myListItems = myList, savedMovies = movies, savedIds = savedIds, isLoadingSaved = false) }
}

fun MainViewModel.refreshMyList() {
    viewModelScope.launch { loadMyList() }
}

// The My List button of a title: adds it, or removes it when it is already there.
fun MainViewModel.toggleWatchlist(movie: TmdbMovie) {
    val type = if (movie.isTv) "tv" else "movie"
    val id = movie.tmdbID.toString()
    viewModelScope.launch {
        if (UserDataStore.isLoggedIn) {
            if (UserDataStore.watchlist.removeAll { it.media_id == id && it.media_type == type }) {
                ApiClient.removeFromWatchlist(id, type)
            } else {
                UserDataStore.watchlist.add(WatchlistItem(id, type, System.currentTimeMillis().toString()))
                ApiClient.addToWatchlist(id, type)
            }
            UserDataStore.saveSettings()
        } else {
            if (!UserDataStore.localWatchlist.removeAll { it.media_id == id && it.media_type == type }) {
                UserDataStore.localWatchlist.add(WatchlistItem(id, type, System.currentTimeMillis().toString()))
            }
            UserDataStore.saveSettings()
        }
        repository.toggleSaved(movie.watchlistKey)
        loadMyList()
    }
}

// The delete button of a my-list row.
fun MainViewModel.removeMyListItem(id: String, type: String) {
    viewModelScope.launch {
        if (UserDataStore.isLoggedIn) {
            UserDataStore.watchlist.removeAll { it.media_id == id && it.media_type == type }
            ApiClient.removeFromWatchlist(id, type)
            UserDataStore.saveSettings()
        } else {
            UserDataStore.localWatchlist.removeAll { it.media_id == id && it.media_type == type }
            UserDataStore.saveSettings()
        }
        if ("${type}_$id" in repository.savedIdsFlow().first()) repository.toggleSaved("${type}_$id")
        UserDataStore.folderAssignments.remove("${type}_$id")
        loadMyList()
    }
}
