/*
 * Turns each preferences snapshot into the set of dismissed announcement IDs and passes it
 * downstream, once for each upstream emission.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedAnnouncementsCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key gives an empty set.
        val ids = value[AppDataStore.DISMISSED_ANNOUNCEMENTS] ?: emptySet()
        collector.emit(ids)
    }
}
