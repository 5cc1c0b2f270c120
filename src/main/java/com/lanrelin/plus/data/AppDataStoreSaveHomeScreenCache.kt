/*
 * Stores the given JSON text as-is, without parsing or checking it.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveHomeScreenCache(preferences: MutablePreferences, json: String) {
    preferences[HOME_SCREEN_CACHE] = json
}
