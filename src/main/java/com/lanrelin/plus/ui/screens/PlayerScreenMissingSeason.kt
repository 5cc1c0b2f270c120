/*
 * Asks the API for a missing season of the movie and discards any exception.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.TmdbMovie

internal suspend fun requestMissingSeason(movie: TmdbMovie) {
    try {
        ApiClient.requestMissingSeason(movie.tmdbID)
    } catch (e: Exception) {
        // Request failures are ignored
    }
}
