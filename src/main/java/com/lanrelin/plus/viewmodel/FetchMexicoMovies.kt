/*
 * Loads movies for country code MX, turning any thrown exception into an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchMexicoMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "MX") }.getOrElse { emptyList() }
