package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.MyListItem
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.WatchlistItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// My list: the account's watchlist (watchlist.php, loaded at sign-in and kept in step by the toggles
// below) when logged in, the guest's local list otherwise; with the short-drama and live-TV favorites
// (the account's, or this device's for a guest) and the anime saved as "anime_" ids.
internal suspend fun MainViewModel.loadMyList() {
    _uiState.update { it.copy(isLoadingSaved = true) }
    val loggedIn = UserDataStore.isLoggedIn
    val entries = if (loggedIn) UserDataStore.watchlist.toList() else UserDataStore.localWatchlist.toList()
    if (loggedIn) loadShortDramaFavorites()
    val savedIds = repository.savedIdsFlow().first()
    val channelIds = if (loggedIn) loadFavorites() else UserDataStore.localTvFavorites.toList()
    val myList = entries.map { MyListItem(it.media_type, it.media_id, it.added_at) } +
        savedIds.filter { it.startsWith("anime_") }.map { MyListItem("anime", it.removePrefix("anime_")) } +
        channelIds.map { MyListItem("live_tv", it) }
    val movies = refreshMovieItems(myList, uiState.value.apiKey, this)
    val anime = refreshAnimeItems(myList, this)
    val liveTv = refreshLiveTvItems(this, myList)
    // A guest's drama is kept by id alone, its source told by the id.
    val dramaKeys = if (loggedIn) uiState.value.shortDramaFavorites.toList() else UserDataStore.localShortDramaFavorites.map { id ->
        "${shortDramaSourceOf(id)}_$id"
    }
    val dramas = dramaKeys.map { key ->
        val source = key.substringBefore("_")
        val id = key.substringAfter("_")
        findDramaInState(source, id)
            ?: runCatching { loadDetailDeferred(source, id, null, uiState.value.shortDramaLanguage) }.getOrNull()
            ?: ShortDramaItem(id = id, source = source, title = id)
    }
    _uiState.update {
        it.copy(myListItems = myList, savedMovies = movies, savedAnime = anime, savedShortDramas = dramas, savedLiveTv = liveTv,
            savedIds = savedIds, isLoadingSaved = false)
    }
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

// The delete button of a my-list row: the account's entry goes through removeFromMyList (which reloads
// the list), a guest's leaves this device's lists; a saved anime is only a saved id.
fun MainViewModel.removeMyListItem(id: String, type: String) {
    viewModelScope.launch {
        if (UserDataStore.isLoggedIn) {
            UserDataStore.watchlist.removeAll { it.media_id == id && it.media_type == type }
        } else when (type) {
            "short_drama" -> UserDataStore.localShortDramaFavorites.remove(id)
            "live_tv" -> UserDataStore.localTvFavorites.remove(id)
            else -> UserDataStore.localWatchlist.removeAll { it.media_id == id && it.media_type == type }
        }
        UserDataStore.saveSettings()
        if ("${type}_$id" in repository.savedIdsFlow().first()) repository.toggleSaved("${type}_$id")
        UserDataStore.folderAssignments.remove("${type}_$id")
        if (type == "live_tv") _uiState.update { it.copy(favoriteLiveTvIds = it.favoriteLiveTvIds - id) }
        if (UserDataStore.isLoggedIn && type != "anime") removeFromMyList(type, id) else loadMyList()
        if (type == "short_drama") _uiState.update { it.copy(shortDramaFavorites = it.shortDramaFavorites.filterNot { k -> k.endsWith("_$id") }.toSet()) }
    }
}
