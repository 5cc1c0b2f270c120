/*
 * Maps a preferences flow into a flow of (position, season, episode) triples for one movie ID.
 * Each snapshot goes to WatchHistoryFlowMapCollector together with that ID.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryFlowMap(private val upstream: Flow<Preferences>, private val movieId: String) :
    Flow<Triple<Long, Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<Long, Int, Int>>) {
        upstream.collect(
            com.lanrelin.plus.data.WatchHistoryFlowMapCollector(
                collector,
                movieId
            )
        )
    }
}
