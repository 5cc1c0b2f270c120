/*
 * Stores the subtitle timing offset, in milliseconds, in a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSubtitleOffsetMs(offsetMs: Long) {
    this[AppDataStore.SUBTITLE_OFFSET_MS] = offsetMs
}
