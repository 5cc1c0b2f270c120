/*
 * Stores the smart-downloads on/off setting in a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSmartDownloadsEnabled(value: Boolean) {
    this[AppDataStore.SMART_DOWNLOADS_ENABLED] = value
}
