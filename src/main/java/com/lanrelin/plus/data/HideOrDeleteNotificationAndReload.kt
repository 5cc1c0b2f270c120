package com.lanrelin.plus.data

suspend fun hideOrDeleteNotificationAndReload(id: Int) {
    try {
        ApiClient.deleteNotification(id)
        // The reload runs only after the delete call returns without throwing.
        UserDataStore.loadNotifications()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
