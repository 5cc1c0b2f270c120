package com.lanrelin.plus.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Returns the stored watch progress for [movieId] as a [Flow].
 *
 * @param movieId The ID of the movie to fetch progress for.
 * @return A Flow emitting the watch position (Default: 0L).
 */
fun AppDataStore.getWatchProgress(movieId: String): Flow<Long> {
    return WatchProgressFlow(dataStore.data, movieId)
}

/**
 * Cold: nothing is read until collected.
 */
private class WatchProgressFlow(
    private val upstream: Flow<Preferences>,
    private val movieId: String
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        // movieId is fixed at creation, so each collection follows one movie's key.
        upstream.collect(WatchProgressCollector(collector, movieId))
    }
}
