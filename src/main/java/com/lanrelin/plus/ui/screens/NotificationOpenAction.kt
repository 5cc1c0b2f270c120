/*
 * Builds the click action for one notification: it launches a coroutine that marks the
 * notification read and then reloads notifications, then opens messages.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.data.UserDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotificationOpenAction(
    private val scope: CoroutineScope,
    private val onOpenMessages: () -> Unit,
    private val notification: NotificationItem
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            try {
                ApiClient.markNotificationRead(notification.id)
                UserDataStore.loadNotifications()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This runs without waiting for the launched work, so messages open before the read mark
        // or reload finishes; failures there are only printed.
        onOpenMessages.invoke()
    }
}
