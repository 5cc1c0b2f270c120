/*
 * Binds a notification to a delete handler as a no-argument callback that passes only its id.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.NotificationItem

internal class ConfirmDeleteNotificationAction(
    private val handleDeleteNotification: (Int) -> Unit,
    private val notification: NotificationItem,
) : () -> Unit {
    override fun invoke() {
        handleDeleteNotification(notification.id)
    }
}
