/*
 * Writes the subtitles on/off flag into a pending preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSubtitlesEnabled(value: Boolean) {
    this[AppDataStore.SUBTITLES_ENABLED] = value
}
