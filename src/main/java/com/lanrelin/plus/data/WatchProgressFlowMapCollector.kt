package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Per-movie progress — selects only the sub-key for the given movie, 0 when missing or not a number. */
internal class WatchProgressFlowMapCollector<T> (
    private val downstream: FlowCollector<Long>,
    private val movieId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // Progress is stored as text; a missing key or unparsable text like "12s" emits 0,
        // indistinguishable from a stored zero.
        val progressValue = (prefs[AppDataStore.watchProgressKey(movieId)]?.toLongOrNull()) ?: 0L
        downstream.emit(progressValue)
    }
}
