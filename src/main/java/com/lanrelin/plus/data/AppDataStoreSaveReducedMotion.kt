/*
 * Writes the reduced-motion flag into a pending preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveReducedMotion(value: Boolean) {
    this[AppDataStore.REDUCED_MOTION] = value
}
