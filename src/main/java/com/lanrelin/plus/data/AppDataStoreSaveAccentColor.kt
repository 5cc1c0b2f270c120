/*
 * Stores the given accent color string unchanged in the preferences being edited.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveAccentColor(preferences: MutablePreferences, value: String) {
    preferences[ACCENT_COLOR] = value
}
