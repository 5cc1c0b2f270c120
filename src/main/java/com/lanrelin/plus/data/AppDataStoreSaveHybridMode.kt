/*
 * Stores the hybrid mode flag as a boolean preference value.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveHybridMode(preferences: MutablePreferences, value: Boolean) {
    preferences[HYBRID_MODE] = value
}
