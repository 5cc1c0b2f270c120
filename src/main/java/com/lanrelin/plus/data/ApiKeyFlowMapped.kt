package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the preferences flow to the TMDB API key.
 */
class ApiKeyFlowMapped(private val upstream: Flow<Preferences>) :
    Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every upstream snapshot emits one key downstream, even when the key is unchanged.
        upstream.collect(ApiKeyFlowMapCollector(collector))
    }

}
