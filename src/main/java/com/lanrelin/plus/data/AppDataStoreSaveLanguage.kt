package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun AppDataStore.saveLanguage(preferences: MutablePreferences, value: String) {
    // Replaces any previously saved language with the value as passed.
    preferences[LANGUAGE] = value
}
