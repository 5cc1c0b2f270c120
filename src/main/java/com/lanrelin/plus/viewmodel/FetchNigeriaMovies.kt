/*
 * Fetches NG movies through the repository; if the call throws, callers get an empty list.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchNigeriaMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "NG") }.getOrElse { emptyList() }
