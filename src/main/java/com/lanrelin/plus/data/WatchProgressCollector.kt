/*
 * Emits the watch position stored for one movie ID from each preferences snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressCollector(
    private val collector: FlowCollector<Long>,
    private val movieId: String
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val rawPosition = value[AppDataStore.watchProgressKey(movieId)]
        // A missing or non-numeric value emits 0L.
        collector.emit(rawPosition?.toLongOrNull() ?: 0L)
    }
}
