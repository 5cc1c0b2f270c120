/*
 * Records one announcement ID as dismissed inside a preferences edit.
 */
package com.lanrelin.plus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun dismissAnnouncementEdit(
    prefs: MutablePreferences,
    id: String
) {
    val current = prefs[AppDataStore.DISMISSED_ANNOUNCEMENTS] ?: emptySet()
    // Because this is a set union, dismissing an ID twice changes nothing.
    prefs[AppDataStore.DISMISSED_ANNOUNCEMENTS] = current + id
}
