/*
 * Asks the repository for KR movies, returning an empty list when the call throws.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

suspend fun MainViewModel.fetchKoreaMovies(apiKey: String): List<TmdbMovie> =
    runCatching { repository.fetchByCountry(apiKey, "KR") }.getOrElse { emptyList() }
