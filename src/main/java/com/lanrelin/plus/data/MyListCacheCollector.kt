/*
 * Uses Gson to decode the stored My List JSON in each preferences snapshot into MyListItem
 * objects.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import kotlinx.coroutines.flow.FlowCollector

internal class MyListCacheCollector(
    private val collector: FlowCollector<List<MyListItem>>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val raw = value[AppDataStore.MY_LIST_CACHE]
        val parsed = raw?.let {
            try {
                val typeToken = MyListItemListType().type
                // A null parse result fails the !! and is caught below, as malformed JSON is, and
                // both emit an empty list.
                Gson().fromJson<List<MyListItem>>(it, typeToken)!!
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()

        collector.emit(parsed)
    }
}
