/*
 * Passes on the home screen cache string from each preferences snapshot, or null while the key is
 * absent.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenCacheCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val cached = value[AppDataStore.HOME_SCREEN_CACHE]
        collector.emit(cached)
    }
}
