/*
 * Resets the watch history IDs by setting them to an empty string, so the key stays present rather
 * than being removed.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Empties the stored watch history IDs.
 */
internal object ClearWatchHistoryEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppDataStore.WATCH_HISTORY_IDS] = ""
    }

}
