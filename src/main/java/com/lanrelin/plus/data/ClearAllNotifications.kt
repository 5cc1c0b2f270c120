package com.lanrelin.plus.data

/**
 * Any failure, including in the reload, is only printed; callers never see an exception.
 */
suspend fun clearAllNotifications() {
    try {
        ApiClient.deleteNotification(clearAll = true)
        // Reload notifications from backend to ensure everything is cleared
        UserDataStore.loadNotifications()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
