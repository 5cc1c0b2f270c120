/*
 * For one movie ID, reads three per-movie string keys from each preferences snapshot and emits
 * them as a (position, season, episode) triple.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryFlowMapCollector(
    private val collector: FlowCollector<Triple<Long, Int, Int>>,
    private val movieId: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or unparsable values fall back to position 0, season 1, episode 1
        val pos = value[AppDataStore.watchProgressKey(movieId)]?.toLongOrNull() ?: 0L
        val season = value[AppDataStore.lastSeasonKey(movieId)]?.toIntOrNull() ?: 1
        val episode = value[AppDataStore.lastEpisodeKey(movieId)]?.toIntOrNull() ?: 1
        // Example: a stored position of "4500", a season of "x" and no episode give Triple(4500,
        // 1, 1), because "x" fails toIntOrNull.
        collector.emit(Triple(pos, season, episode))
    }
}
