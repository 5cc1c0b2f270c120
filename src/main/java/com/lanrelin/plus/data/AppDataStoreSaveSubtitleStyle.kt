/*
 * Writes subtitle font size, text color and background color together in one preferences edit, so
 * all three change at once.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSubtitleStyle(size: Float, color: Int, bgColor: Int) {
    this[AppDataStore.SUBTITLE_FONT_SIZE] = size
    this[AppDataStore.SUBTITLE_COLOR] = color
    this[AppDataStore.SUBTITLE_BACKGROUND_COLOR] = bgColor
}
