/*
 * Stores the given language string unchanged in the preferences being edited.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveLanguage(preferences: MutablePreferences, value: String) {
    preferences[LANGUAGE] = value
}
