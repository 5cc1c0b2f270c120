/*
 * Fetches featured titles, requesting 100, and publishes them into the given Compose state, sorted
 * in descending order.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.ImdbFeaturedRepository

@JvmName(name = "loadImdbFeaturedContent")
internal suspend fun loadImdbFeaturedContent(
    imdbFeaturedState: MutableState<List<TmdbMovie>>
) {
    val featured = ImdbFeaturedRepository.getFeaturedContent(100)
    imdbFeaturedState.value = featured.sortedByDescending {
        // The sort key falls back from release date to first-air date to the TMDB id. Strings
        // compare character by character.
        it.releaseDate ?: it.firstAirDate ?: "${it.tmdbID}"
    }
}
