/*
 * Stores the subtitle vertical position value in a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSubtitleVerticalPos(pos: Float) {
    this[AppDataStore.SUBTITLE_VERTICAL_POS] = pos
}
