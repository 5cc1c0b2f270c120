/*
 * Stores the API key after trimming surrounding whitespace.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveApiKey(preferences: MutablePreferences, value: String) {
    preferences[TMDB_API_KEY] = value.trim()
}
