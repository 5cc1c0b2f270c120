/*
 * Turns a preferences flow into lists of watched IDs, and WatchHistoryIdsFlowMapCollector parses
 * each emitted snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchHistoryIdsFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect subscribes to upstream anew, so the mapping stays cold.
        upstream.collect(WatchHistoryIdsFlowMapCollector(collector))
    }
}
