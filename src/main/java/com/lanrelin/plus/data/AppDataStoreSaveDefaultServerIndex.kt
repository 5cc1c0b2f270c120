/*
 * Stores the default server index as a decimal string, for example 2 as "2".
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveDefaultServerIndex(preferences: MutablePreferences, value: Int) {
    preferences[DEFAULT_SERVER_INDEX] = value.toString()
}
