/*
 * Fetches one page of TV shows in one genre, converts them with asTvShows rather than asMovies,
 * and tags each "tv".
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun fetchGenreTv(
    repository: LanreLinRepository,
    apiKey: String,
    genreId: Int,
    page: Int,
    language: String,
): List<TmdbMovie> = runCatching {
    // Any failure in the request or conversion yields an empty list.
    repository.asTvShows(
        repository.api.discoverTv(
            auth = "Bearer $apiKey",
            genres = genreId.toString(),
            page = page,
            language = language,
        ).results,
    ).map { it.copy(mediaType = "tv") }
}.getOrDefault(emptyList())
