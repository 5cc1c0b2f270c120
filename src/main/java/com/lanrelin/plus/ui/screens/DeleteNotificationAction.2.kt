/*
 * Wraps a delete callback with one notification, so calling it with no arguments deletes that
 * notification's id.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.NotificationItem

internal class DeleteNotificationAction(
    private val handleDeleteNotification: (Int) -> Unit,
    private val notification: NotificationItem
) : () -> Unit {
    override fun invoke() {
        deleteNotification()
    }

    private fun deleteNotification() {
        handleDeleteNotification(notification.id)
    }
}
