/*
 * Wraps the DataStore's preferences flow so that collectors receive only the home screen cache
 * value, and each collect call runs the upstream through a new HomeScreenCacheCollector.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Provides access to the cached home screen data.
 */
val AppDataStore.homeScreenCacheFlow: Flow<String?>
    get() = HomeScreenCacheFlow(dataStore.data)

private class HomeScreenCacheFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(HomeScreenCacheCollector(collector))
    }
}
