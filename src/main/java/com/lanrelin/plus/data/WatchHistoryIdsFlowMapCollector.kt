package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Watch history IDs — selects just the comma-separated list of watched movie IDs, trimmed and without blanks. */
internal class WatchHistoryIdsFlowMapCollector<T> (
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // A missing key yields an empty list; " a, ,b" becomes [a, b], with order and duplicates
        // kept.
        val ids = (prefs[AppDataStore.WATCH_HISTORY_IDS] ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
        downstream.emit(ids)
    }
}
