package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Puts [clean] at the front of the newline-separated search history,
 * dropping blank entries and earlier case-insensitive duplicates, and
 * keeps at most 15 entries.
 */
internal class AddSearchQueryEdit(private val clean: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Entries are trimmed before the blank and duplicate checks. A missing key gives an empty
        // list.
        val current = preferences[AppDataStore.SEARCH_HISTORY]?.split("\n")?.map { it.trim() }?.filter {
            it.isNotBlank() && !it.equals(
                clean,
                ignoreCase = true
            )
        } ?: emptyList()
        // Prepending before take(15) drops the oldest entries: 15 stored plus one new keeps 14 old
        // ones.
        val new = (listOf(clean) + current).take(15)
        preferences[AppDataStore.SEARCH_HISTORY] = new.joinToString("\n")
    }

}
