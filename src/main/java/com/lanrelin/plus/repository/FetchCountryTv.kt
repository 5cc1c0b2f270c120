/*
 * Fetches one page of TV shows whose origin country matches countryCode, converts them with
 * asMovies and tags each "tv".
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun fetchCountryTv(
    repository: LanreLinRepository,
    apiKey: String,
    countryCode: String,
    page: Int,
    language: String,
): List<TmdbMovie> = runCatching {
    // Any failure in the request or conversion yields an empty list.
    repository.asMovies(
        repository.api.discoverTv(
            auth = "Bearer $apiKey",
            withOriginCountry = countryCode,
            page = page,
            language = language,
        ).results,
    ).map { it.copy(mediaType = "tv") }
}.getOrDefault(emptyList())
