/*
 * Returns the repository's top movies, or an empty list when the fetch throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun MainViewModel.fetchTopMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchTopMovies(apiKey) }.getOrDefault(emptyList())
