/*
 * Merges the repository's recent movies and recent TV into one list, treating either failed fetch
 * as empty and tagging untyped items by their source.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchRecentlyAdded(apiKey: String): List<TmdbMovie> {
    val rawMovies = runCatching { repository.fetchRecentMovies(apiKey) }.getOrDefault(emptyList())
    val rawShows = runCatching { repository.fetchRecentTv(apiKey) }.getOrDefault(emptyList())

    // Only null or blank types are filled in; items that already have a type keep it.
    val movies = rawMovies.map { if (it.mediaType.isNullOrBlank()) it.copy(mediaType = "movie") else it }
    val shows = rawShows.map { if (it.mediaType.isNullOrBlank()) it.copy(mediaType = "tv") else it }
    // Alternate movies and shows, then keep the first 20.
    return buildList {
        var movieIdx = 0
        var showIdx = 0
        val maxLength = maxOf(movies.size, shows.size)
        // Example: 3 movies and 1 show give M, S, M, M.
        for (i in 0 until maxLength) {
            if (movieIdx < movies.size) add(movies[movieIdx++])
            if (showIdx < shows.size) add(shows[showIdx++])
        }
    }.take(20)
}
