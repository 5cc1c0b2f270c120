/*
 * Maps a preferences flow into a flow of search-history lists. Each upstream collection feeds
 * SearchHistoryFlowMapCollector, which parses the stored text once per snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchHistoryFlowMap(private val upstream: Flow<Preferences>) :
    Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            com.lanrelin.plus.data.SearchHistoryFlowMapCollector(
                collector
            )
        )
    }
}
