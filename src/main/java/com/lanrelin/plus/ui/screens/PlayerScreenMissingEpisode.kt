/*
 * Asks the API for a missing episode of the given season and discards any exception.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.TmdbMovie

internal suspend fun requestMissingEpisode(movie: TmdbMovie, activeSeasonNum: Int) {
    try {
        ApiClient.requestMissingEpisode(movie.tmdbID, activeSeasonNum)
    } catch (e: Exception) {
        // Request failures are ignored
    }
}
