/*
 * Loads a home section's full grid page by page into homeBrowse: anime for the three anime
 * sections, movies or shows for the others, each fetch wrapped in runCatching. A call for the
 * section already shown continues from nextPage unless reset is set, and is ignored while a page
 * is loading or after the end. Results are applied only if homeBrowse still belongs to the same
 * section.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─── A home section's "see all" grid: its own kind a page at a time; an empty page ends it ───
fun MainViewModel.loadHomeBrowse(section: HomeSection, reset: Boolean, refreshing: Boolean = false) {
    val current = _uiState.value.homeBrowse
    val fresh = reset || current.section != section
    if (!fresh && (current.isLoading || current.endReached)) return
    val page = if (fresh) 1 else current.nextPage
    _uiState.update {
        // Refreshing keeps the old items visible with isRefreshing instead of isLoading; they are
        // replaced once page 1 arrives.
        it.copy(homeBrowse = if (fresh) HomeBrowseUiState(section = section, movies = if (refreshing) current.movies else emptyList(), anime = if (refreshing) current.anime else emptyList(), isLoading = !refreshing, isRefreshing = refreshing)
            else current.copy(isLoading = true, errorMessage = null))
    }
    viewModelScope.launch {
        val apiKey = _uiState.value.apiKey
        val animeResult = runCatching {
            when (section) {
                HomeSection.TRENDING_ANIME -> repository.fetchTrendingAnime(page)
                HomeSection.RECENT_ANIME -> repository.fetchRecentAnime(page)
                HomeSection.TOP_ANIME -> repository.fetchTopAnime(page)
                else -> emptyList()
            }
        }
        val anime = animeResult.getOrDefault(emptyList())
        val moviesResult = runCatching {
            when (section) {
                HomeSection.TRENDING_MOVIES -> repository.fetchTrendingMovies(apiKey, page)
                HomeSection.TRENDING_TV -> repository.fetchTrendingTv(apiKey, page)
                HomeSection.RECENT_MOVIES -> repository.fetchRecentMovies(apiKey, page)
                HomeSection.RECENT_TV -> repository.fetchRecentTv(apiKey, page)
                HomeSection.TOP_MOVIES -> repository.fetchTopMovies(apiKey, page)
                HomeSection.TOP_TV -> repository.fetchTopTv(apiKey, page)
                HomeSection.TRENDING_ANIME, HomeSection.RECENT_ANIME, HomeSection.TOP_ANIME -> emptyList()
                // The "More to Watch" row is popular movies.
                HomeSection.MORE_TO_WATCH -> fetchHomeSectionMovies(section, this@loadHomeBrowse, apiKey, page, "", "").sortBySection(section)
                else -> fetchHomeBrowseMoviesAndTv(section, apiKey, page, section.genreId?.toString() ?: "", "")
            }
        }
        val movies = moviesResult.getOrDefault(emptyList<TmdbMovie>())
        // A failure on either side wins: nothing is appended and nextPage stays, so the next call
        // asks for the same page again.
        val error = animeResult.exceptionOrNull() ?: moviesResult.exceptionOrNull()
        _uiState.update {
            val b = it.homeBrowse
            if (b.section != section) return@update it
            if (error != null) return@update it.copy(homeBrowse = b.copy(isLoading = false, isRefreshing = false, errorMessage = error.message ?: error.toString()))
            // Page 1 replaces the list, which also clears items kept during a refresh.
            val kept = if (page == 1) emptyList() else b.movies
            val keptAnime = if (page == 1) emptyList() else b.anime
            // For a movie section anime is always empty, so one empty movie page ends the grid.
            it.copy(homeBrowse = b.copy(movies = (kept + movies).distinctBy { m -> m.watchlistKey }, anime = (keptAnime + anime).distinctBy { a -> a.animeMalID },
                nextPage = page + 1, isLoading = false, isRefreshing = false, endReached = movies.isEmpty() && anime.isEmpty()))
        }
    }
}
