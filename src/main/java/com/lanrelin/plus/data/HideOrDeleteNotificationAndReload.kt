/*
 * Deletes one notification by id, then reloads the notification list from UserDataStore.
 */
package com.lanrelin.plus.data

import kotlin.coroutines.cancellation.CancellationException

suspend fun hideOrDeleteNotificationAndReload(id: Int) {
    try {
        ApiClient.deleteNotification(id)
        UserDataStore.loadNotifications()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
