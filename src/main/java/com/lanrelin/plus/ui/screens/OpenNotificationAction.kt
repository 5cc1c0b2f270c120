/*
 * Opens a notification's media through the click handler, skipping null or blank ids and
 * defaulting a missing media type to "movie".
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.NotificationItem

internal class OpenNotificationAction(
    private val notification: NotificationItem,
    private val onNotificationClick: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        notification.media_id?.let { id ->
            if (id.isNotBlank()) onNotificationClick(id, notification.media_type ?: "movie")
        }
    }
}
