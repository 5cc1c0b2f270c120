/*
 * Handles a notification click in the given scope. It launches a coroutine that first marks the
 * notification read and reloads the list, then picks one callback. Because those calls finish
 * first, an exception in them skips navigation.
 */
package com.lanrelin.plus.ui.screens

import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.NotificationItem
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotificationClickAction(
    private val scope: CoroutineScope,
    private val notification: NotificationItem,
    private val onOpenCollab: () -> Unit,
    private val onOpenRewards: () -> Unit,
    private val onNotificationClick: (String, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        openNotification()
    }

    private fun openNotification() {
        scope.launch {
            try {
                ApiClient.markNotificationRead(notification.id)
                UserDataStore.loadNotifications()

                // Collab invites are recognised by either type or media_type.
                if (notification.type == "collab_invite" || notification.media_type == "collab_invite") {
                    onOpenCollab()
                } else if (notification.type == "gift_received") {
                    onOpenRewards()
                } else {
                    val targetId = notification.media_id
                    // A null or blank media_id means the click navigates nowhere.
                    if (!targetId.isNullOrBlank()) {
                        // For example, type "episode_short_drama" yields "short_drama", while
                        // another type with a null media_type yields "movie".
                        val mediaType = if (notification.type == "new_short_drama" || notification.type.contains("short_drama") || notification.media_type == "short_drama") {
                            "short_drama"
                        } else notification.media_type ?: "movie"
                        onNotificationClick(targetId, mediaType)
                    }
                }
            } catch (e: Exception) {
                // Errors are only printed and not rethrown, so the click fails silently.
                e.printStackTrace()
            }
        }
    }
}
