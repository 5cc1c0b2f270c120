/*
 * Searches movies through the view model's repository, yielding an empty list instead of failing.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun searchMoviesDeferred(
    model: MainViewModel,
    apiKey: String?,
    trimmedQuery: String,
): List<TmdbMovie> {
    // Null, empty or whitespace-only keys skip the request.
    if (apiKey.isNullOrBlank()) return emptyList()
    return try {
        model.repository.searchMovies(apiKey, trimmedQuery)
    } catch (t: Throwable) {
        emptyList()
    }
}
