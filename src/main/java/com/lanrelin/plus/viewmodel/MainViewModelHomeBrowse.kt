package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─── A home section's "see all" grid: movies and shows a page at a time; an empty page ends it ───
fun MainViewModel.loadHomeBrowse(section: HomeSection, reset: Boolean, refreshing: Boolean = false) {
    val current = _uiState.value.homeBrowse
    val fresh = reset || current.section != section
    if (!fresh && (current.isLoading || current.endReached)) return
    val page = if (fresh) 1 else current.nextPage
    _uiState.update {
        it.copy(homeBrowse = if (fresh) HomeBrowseUiState(section = section, movies = if (refreshing) current.movies else emptyList(), isLoading = !refreshing, isRefreshing = refreshing)
            else current.copy(isLoading = true, errorMessage = null))
    }
    viewModelScope.launch {
        val movies = fetchHomeBrowseMoviesAndTv(section, _uiState.value.apiKey, page, section.genreId?.toString() ?: "", "")
        _uiState.update {
            val b = it.homeBrowse
            if (b.section != section) return@update it
            val kept = if (page == 1) emptyList() else b.movies
            it.copy(homeBrowse = b.copy(movies = (kept + movies).distinctBy { m -> m.watchlistKey }, nextPage = page + 1,
                isLoading = false, isRefreshing = false, endReached = movies.isEmpty()))
        }
    }
}
