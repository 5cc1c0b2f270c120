package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.MegaPlayShow
import kotlinx.coroutines.launch

fun MainViewModel.openAnimeDetails(show: MegaPlayShow) = navigateTo(Screen.AnimeDetails(show))

// Where the user is in an anime (DataStore key anime_<mal id>), then the continue-watching row reloaded to show it there.
fun MainViewModel.saveAnimeProgress(show: MegaPlayShow, episode: Int, positionMs: Long) {
    viewModelScope.launch {
        repository.saveAnimeWatchProgress("anime_${show.animeMalID}", episode, positionMs)
        runCatching { loadHomeExtras(MainViewModel.CoreContent(), _uiState.value.apiKey) }
    }
}

// The My List button of an anime: saved as the id "anime_<mal id>", as a notification's My List action saves it.
fun MainViewModel.toggleSavedAnime(show: MegaPlayShow) {
    viewModelScope.launch {
        repository.toggleSaved("anime_${show.animeMalID}")
        loadMyList()
    }
}
