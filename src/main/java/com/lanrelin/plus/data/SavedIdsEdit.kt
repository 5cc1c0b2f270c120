/*
 * Replaces the whole saved-ID set in preferences with the held set; an empty set is stored as it
 * is rather than removing the key.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SavedIdsEdit(private val ids: Set<String>) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppDataStore.SAVED_IDS] = ids
    }
}
