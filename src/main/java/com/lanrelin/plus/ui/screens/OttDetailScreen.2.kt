package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.OttProvider

/**
 * These ignore their argument and do nothing. Use them wherever a callback of the matching type is
 * required but no action is wanted.
 */
internal fun noOpOnMovieClick(it: TmdbMovie) {}

internal fun noOpOnPosterLongClick(it: TmdbMovie) {}

internal fun noOpOnGenreClick(it: String) {}

internal fun noOpAction() {}

internal fun noOpOnText(it: String) {}

// Reads the delegated shouldLoadMore state.
private fun readShouldLoadMore(shouldLoadMore: State<Boolean>): Boolean {
    return shouldLoadMore.value
}

// True once the last visible item is within five items of the end of the list.
internal fun computeShouldLoadMore(listState: LazyListState): Boolean {
    // With no visible items the last index falls back to 0, and the totalItems > 0 guard keeps an
    // empty list from ever asking for more.
    val totalItems = listState.layoutInfo.totalItemsCount
    val lastVisibleIndex = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
    // Example: with 20 items, index 15 or beyond triggers (15 >= 15). Any non-empty list of five
    // items or fewer always triggers, because the threshold is zero or negative.
    return totalItems > 0 && lastVisibleIndex >= totalItems - 5
}

internal fun ottDetailListContent(
    searchQuery: String,
    isSearching: Boolean,
    searchResults: List<TmdbMovie>,
    isTv: Boolean,
    heroItems: List<TmdbMovie>,
    movies: List<TmdbMovie>,
    tvShows: List<TmdbMovie>,
    uiState: MainUiState,
    providerColor: Color,
    onMovieClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Int>,
    onPosterLongClick: (TmdbMovie) -> Unit,
    moreFromOtt: List<TmdbMovie>,
    provider: OttProvider,
    reducedMotion: Boolean,
    onPlayClick: (TmdbMovie) -> Unit,
    onToggleSave: (TmdbMovie) -> Unit,
    savedIds: Set<Int>,
    onGenreClick: (String) -> Unit,
    lazyColumn: LazyListScope
) {
    // ── Search vs. browse routing ─────────────────────────────────────────
    if (searchQuery.length >= 2) {
        // Search mode: show a loading indicator, an empty state or a results grid.
        // Hero and shelves are skipped in search mode.
        if (isSearching) {
            lazyColumn.item {
                // The fixed 200dp height keeps the spinner centred in a stable area while results
                // load.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = providerColor)
                }
            }
        } else if (searchResults.isEmpty()) {
            lazyColumn.item {
                ottSearchEmptyItem(provider)
            }
        } else {
            // Section header row for search results.
            lazyColumn.item {
                ottSearchResultsHeader(providerColor)
            }
            // Rows hold 6 posters on TV and 3 otherwise. The last row may be shorter: 10 results
            // on a phone give rows of 3, 3, 3 and 1.
            lazyColumn.items(searchResults.chunked(if (isTv) 6 else 3)) { rows ->
            }
        }
    } else {
        // ── Hero carousel ─────────────────────────────────────────────────
        if (heroItems.isNotEmpty()) {
            lazyColumn.item {
                ottHeroItem(heroItems, reducedMotion, isTv, providerColor, onMovieClick, onPlayClick, onToggleSave, savedIds)
            }
        }

        // ── Movies shelf ──────────────────────────────────────────────────
        if (movies.isNotEmpty()) {
            lazyColumn.item {
                ottMoviesHeader(provider, providerColor)
            }
            lazyColumn.item {
                ottMoviesRow(movies, onMovieClick, top10Ids, onPosterLongClick)
            }
        }

        // ── TV shows shelf ────────────────────────────────────────────────
        if (tvShows.isNotEmpty()) {
            lazyColumn.item {
                ottTvShowsHeader(providerColor)
            }
            lazyColumn.item {
                ottTvShowsRow(tvShows, onMovieClick, top10Ids, onPosterLongClick)
            }
        }

        // ── Genre shelves ─────────────────────────────────────────────────
        ottGenreSection(lazyColumn, "Action", uiState.ottAction, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Crime", uiState.ottCrime, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Romance", uiState.ottRomance, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Thriller", uiState.ottThriller, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Horror", uiState.ottHorror, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Drama", uiState.ottDrama, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Adventure", uiState.ottAdventure, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Sci-Fi", uiState.ottScifi, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Animation", uiState.ottAnimation, providerColor, onMovieClick, top10Ids, onPosterLongClick)

        // ── More from OTT — infinite scroll grid ──────────────────────────
        if (moreFromOtt.isNotEmpty()) {
            lazyColumn.item {
                ottMoreFromHeader(provider, providerColor)
            }
            lazyColumn.items(moreFromOtt.chunked(if (isTv) 6 else 3)) { rows ->
            }
        }

        // ── Infinite-scroll loading indicator ─────────────────────────────
        if (uiState.isMoreFromOttLoading) {
            lazyColumn.item {
                ottMoreLoadingItem(providerColor)
            }
        }

        // ── Extended genre shelves ────────────────────────────────────────
        ottGenreSection(lazyColumn, "Comedy", uiState.ottComedy, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Fantasy", uiState.ottFantasy, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Mystery", uiState.ottMystery, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Family", uiState.ottFamily, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Documentary", uiState.ottDocumentary, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "War", uiState.ottWar, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Music", uiState.ottMusic, providerColor, onMovieClick, top10Ids, onPosterLongClick)

        // ── Browse by Genre ───────────────────────────────────────────────
        lazyColumn.item {
            ottBrowseGenresHeader(providerColor)
        }
        lazyColumn.item {
            ottGenreChipsItem(onGenreClick)
        }
    }
}
