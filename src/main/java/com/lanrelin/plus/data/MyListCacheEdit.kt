/*
 * Stores the held items as one Gson JSON string under the my-list cache key, replacing whatever
 * value was there before.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences
import com.google.gson.Gson

internal class MyListCacheEdit(private val items: List<MyListItem>) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppDataStore.MY_LIST_CACHE] = Gson().toJson(items)
    }
}
