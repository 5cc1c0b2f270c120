/*
 * Resets the search history by setting it to an empty string instead of removing the key.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Empties the stored search history.
 */
internal object ClearSearchHistoryEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // AddSearchQueryEdit drops blank entries when it splits the history, so an empty string
        // reads back as no entries.
        preferences[AppDataStore.SEARCH_HISTORY] = ""
    }

}
