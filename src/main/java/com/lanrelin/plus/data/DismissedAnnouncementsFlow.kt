/*
 * Exposes dismissed announcement IDs by wrapping the DataStore's preferences flow, so collecting
 * it runs the upstream through a DismissedAnnouncementsCollector that pulls out the set.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the set of dismissed announcement IDs as a [Flow].
 */
val AppDataStore.dismissedAnnouncementsFlow: Flow<Set<String>>
    get() = DismissedAnnouncementsFlow(dataStore.data)

private class DismissedAnnouncementsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection starts a new upstream collection.
        upstream.collect(DismissedAnnouncementsCollector(collector))
    }
}
