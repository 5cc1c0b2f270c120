/*
 * Requests PH movies from the repository and falls back to an empty list on any throw.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchPhilippinesMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "PH") }.getOrElse { emptyList() }
