package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored TMDB API key downstream, or the built-in default
 * when none has been saved.
 */
class ApiKeyFlowMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each preferences snapshot emits one key. An unsaved or blank key falls back to the built-in
        // default.
        downstream.emit(
            value[AppDataStore.TMDB_API_KEY]?.takeIf { it.isNotBlank() } ?: "YOUR_TMDB_API_READ_TOKEN"
        )
    }
}
