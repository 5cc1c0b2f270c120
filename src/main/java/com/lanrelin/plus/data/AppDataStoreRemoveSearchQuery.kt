package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.removeSearchQuery(preferences: MutablePreferences, clean: String) {
    // Drops blank entries and every case-insensitive match of the query
    val current = preferences[SEARCH_HISTORY].orEmpty()
        .split("\n")
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.equals(clean, ignoreCase = true) }
    // Remaining entries keep their order; if none remain, an empty string is stored.
    preferences[SEARCH_HISTORY] = current.joinToString("\n")
}
