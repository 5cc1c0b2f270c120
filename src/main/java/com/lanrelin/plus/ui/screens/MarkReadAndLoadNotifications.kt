/*
 * Marks notifications read on the server, then reloads the local list; exceptions from either step
 * are printed rather than rethrown.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.UserDataStore

internal suspend fun markReadAndLoadNotifications() {
    try {
        ApiClient.markNotificationRead(null, true)
    } catch (e: Exception) {
        e.printStackTrace()
        // Notifications are only reloaded once marking them read succeeded
        return
    }
    try {
        UserDataStore.loadNotifications()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
