/*
 * Stores the theme mode string unchanged in a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveThemeMode(value: String) {
    this[AppDataStore.THEME_MODE] = value
}
