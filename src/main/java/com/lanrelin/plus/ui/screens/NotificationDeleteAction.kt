/*
 * Binds one notification to a delete callback as a no-argument function that passes the
 * notification's id when invoked.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.NotificationItem

internal class NotificationDeleteAction(
    private val handleDeleteNotification: (Int) -> Unit,
    private val notification: NotificationItem
) : Function0<Unit> {
    override fun invoke() {
        handleDeleteNotification.invoke(notification.id)
    }
}
