/*
 * Removes every stored key as one DataStore edit, so readers such as
 * AppPreferencesFlowMapCollector fall back to defaults.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes every stored preference.
 */
internal object ClearAllDataEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }

}
