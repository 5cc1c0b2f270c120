/*
 * Same binding as the confirm variant: invoking it hands the notification's id to the delete
 * handler.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.NotificationItem

internal class DeleteNotificationAction(
    private val handleDeleteNotification: (Int) -> Unit,
    private val notification: NotificationItem,
) : () -> Unit {
    override fun invoke() {
        handleDeleteNotification(notification.id)
    }
}
