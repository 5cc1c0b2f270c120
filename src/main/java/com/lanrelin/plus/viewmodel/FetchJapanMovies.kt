/*
 * Fetches movies for country code JP; any thrown failure yields an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchJapanMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "JP") }.getOrElse { emptyList() }
