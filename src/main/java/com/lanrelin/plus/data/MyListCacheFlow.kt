package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored cache payload to a concrete list of [MyListItem].
 */
val AppDataStore.myListCacheFlow: Flow<List<MyListItem>>
    get() = MyListCacheFlow(dataStore.data)

private class MyListCacheFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<MyListItem>> {

    // Each collect re-reads DataStore, and every preferences snapshot re-parses the whole cached
    // list.
    override suspend fun collect(collector: FlowCollector<List<MyListItem>>) {
        upstream.collect(MyListCacheCollector(collector))
    }
}
