/*
 * Stores whether notifications are enabled as a boolean preference value.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppDataStore.saveNotificationsEnabled(preferences: MutablePreferences, value: Boolean) {
    preferences[NOTIFICATIONS_ENABLED] = value
}
