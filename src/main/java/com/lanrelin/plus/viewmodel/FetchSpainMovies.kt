/*
 * Fetches movies for country code ES, with an empty list returned whenever the repository throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchSpainMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "ES") }.getOrElse { emptyList() }
