/*
 * Snapshot built from vals for one home browse listing: the chosen section and filters, movie or
 * anime results, and paging and status flags.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie

/**
 * Defaults describe nothing loaded yet: no section, empty lists, and paging that starts at page 1.
 */
data class HomeBrowseUiState(
    val section: HomeSection? = null,
    val movies: List<TmdbMovie> = emptyList(),
    val anime: List<MegaPlayShow> = emptyList(),
    val nextPage: Int = 1,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val endReached: Boolean = false,
    val countryCode: String? = null,
    val errorMessage: String? = null,
    val title: String? = null,
    val year: Int? = null,
    val genreId: Int? = null
)
