/*
 * Turns a flow of preferences snapshots into a flow of saved-ID sets. Each collect starts its own
 * upstream collection and wraps the downstream collector in SavedIdsFlowMapCollector, which emits
 * one set per snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedIdsFlowMap(private val upstream: Flow<Preferences>) :
    Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(
            com.lanrelin.plus.data.SavedIdsFlowMapCollector(
                collector
            )
        )
    }
}
