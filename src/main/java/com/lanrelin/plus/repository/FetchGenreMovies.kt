/*
 * Fetches one page of movies filtered by a single genre id, converts them with asMovies and tags
 * each "movie".
 */
package com.lanrelin.plus.repository

import com.lanrelin.plus.data.TmdbMovie

internal suspend fun fetchGenreMovies(
    repository: LanreLinRepository,
    apiKey: String,
    genreId: Int,
    page: Int,
    language: String,
): List<TmdbMovie> = runCatching {
    // The genre id is sent as its decimal string, and any failure gives an empty list.
    repository.asMovies(
        repository.api.discoverMovies(
            auth = "Bearer $apiKey",
            genres = genreId.toString(),
            page = page,
            language = language,
        ).results,
    ).map { it.copy(mediaType = "movie") }
}.getOrDefault(emptyList())
