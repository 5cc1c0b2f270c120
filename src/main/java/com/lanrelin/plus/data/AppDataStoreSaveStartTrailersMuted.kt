/*
 * Writes whether trailers start muted into a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveStartTrailersMuted(value: Boolean) {
    this[AppDataStore.TRAILERS_MUTED] = value
}
