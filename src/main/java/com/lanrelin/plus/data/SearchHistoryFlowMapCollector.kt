/*
 * Parses the stored search-history text from each preferences snapshot into a list of strings and
 * emits it downstream, one list per snapshot.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SearchHistoryFlowMapCollector(private val collector: FlowCollector<List<String>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[AppDataStore.SEARCH_HISTORY]
        // History is stored as newline-separated entries; blank lines are dropped
        val list =
            if (s == null) emptyList<String>()
            else s.split("\n").map { it.trim() }.filter { it.isNotBlank() }
        // Example: stored text " a", blank line, " b " becomes [a, b] in stored order, and a
        // missing key emits an empty list.
        collector.emit(list)
    }
}
