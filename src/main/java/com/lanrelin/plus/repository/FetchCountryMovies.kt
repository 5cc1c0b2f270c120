/*
 * Fetches one page of movies discovered for a region, converts them with asMovies and tags each
 * with mediaType "movie".
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun fetchCountryMovies(
    repository: LanreLinRepository,
    apiKey: String,
    countryCode: String,
    page: Int,
    language: String,
): List<TmdbMovie> = runCatching {
    // Any failure in the request or conversion yields an empty list.
    repository.asMovies(
        repository.api.discoverMovies(
            auth = "Bearer $apiKey",
            region = countryCode,
            page = page,
            language = language,
        ).results,
    ).map { it.copy(mediaType = "movie") }
}.getOrDefault(emptyList())
