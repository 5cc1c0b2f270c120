/*
 * Receives each preferences snapshot and forwards that snapshot's saved-ID set to the wrapped
 * collector.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SavedIdsFlowMapCollector(private val collector: FlowCollector<Set<String>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val m = value[AppDataStore.SAVED_IDS]
        // A missing key yields an empty set, so downstream collectors never receive null.
        collector.emit(m?.let { it } ?: emptySet())
    }
}
