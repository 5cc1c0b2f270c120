/*
 * Maps a preferences flow to one movie's saved progress, with WatchProgressFlowMapCollector
 * reading that movie's key from each snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchProgressFlowMap(
    private val upstream: Flow<Preferences>,
    private val movieId: String,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // A missing or non-numeric stored value reaches downstream as 0.
        upstream.collect(WatchProgressFlowMapCollector(collector, movieId))
    }
}
