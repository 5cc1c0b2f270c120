/*
 * Stores the playback quality string unchanged in the preferences being edited.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.savePlaybackQuality(preferences: MutablePreferences, value: String) {
    preferences[PLAYBACK_QUALITY] = value
}
