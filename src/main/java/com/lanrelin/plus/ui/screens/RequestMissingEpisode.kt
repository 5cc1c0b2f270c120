/*
 * Asks the API for a missing episode of the given season, ignoring any exception.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.TmdbMovie

private suspend fun requestMissingEpisodeIfNeeded(movie: TmdbMovie, activeSeasonNum: Int) {
    try {
        // IDs of zero or below skip the request.
        if (movie.tmdbID > 0) {
            ApiClient.requestMissingEpisode(movie.tmdbID, activeSeasonNum)
        }
    } catch (_: Exception) {}
}
