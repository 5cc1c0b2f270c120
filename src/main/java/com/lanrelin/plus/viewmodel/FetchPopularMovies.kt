/*
 * Fetches one discover page of movies sorted by popularity and tags each one as "movie"; errors
 * reach the caller uncaught.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie

internal suspend fun fetchPopularMovies(apiKey: String, page: Int): List<TmdbMovie> {
    val resp = NetworkClient.tmdbApi.discoverMovies("Bearer $apiKey", sortBy = "popularity.desc", page = page)
    return resp.results.map { it.copy(mediaType = "movie") }
}
