/*
 * Draws one row of a lazy notification list and picks its layout from the item's type. An instance
 * holds the whole list, a coroutine scope and every callback. Invoking it with an index looks up
 * that item and sorts it into one of four kinds: release reminder, comment report, system message
 * or anything else. For each kind except comment reports, it builds remembered action objects that
 * bind the item to the matching callbacks and hands them to that kind's row composable. A faded
 * divider follows every row.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanrelin.plus.data.NotificationItem

import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves every row, since the list, scope and callbacks are fixed and only the index
 * changes between calls.
 */
internal class NotificationItemContent(
    private val items: List<NotificationItem>,
    private val onNotificationClick: (String, String) -> Unit,
    private val onOpenModeration: () -> Unit,
    private val scope: CoroutineScope,
    private val onOpenMessages: () -> Unit,
    private val onOpenLink: (String) -> Unit,
    private val onOpenCollab: () -> Unit,
    private val onOpenRewards: () -> Unit,
    private val handleDeleteNotification: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope,
      index: Int
    ) {
        // The index must come from this same list, because get throws for any position outside it.
        val item = items.get(index)
        val isReleaseReminder = (item.type == "reminder_released")
        val isCommentReport = (item.type == "comment_report")
        // Plain messages are recognised by either their type or their media type
        val isSystemMessage = (!isReleaseReminder && !isCommentReport && ((item.type == "system_message") || (item.type == "message") || (item.media_type == "system_message")))
        // The branch order settles overlaps: a reminder or report goes to its own layout even if
        // its media_type is "system_message".
        if (isReleaseReminder) {
            // Keyed on the item and callback, so recomposition reuses the same action object until
            // either of them changes.
            val notifAction = remember(item, onNotificationClick) { OpenNotificationAction(item, onNotificationClick) }
            // Keyed on the item alone, so the delete handler captured on first composition is kept
            // while the item stays the same.
            val deleteRef = remember(item) { DeleteNotificationAction(handleDeleteNotification, item) }
            ReminderReleasedRow(item, notifAction, deleteRef)
        } else if (isCommentReport) {
            // Tapping the card opens moderation, while the delete button inside it handles its own
            // click.
            Surface(
                onClick = onOpenModeration,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight makes the label fill the free width and pushes the delete icon to
                    // the row's end.
                    Text("Comment report", modifier = Modifier.weight(1f))
                    IconButton(onClick = { handleDeleteNotification(item.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
        } else if (isSystemMessage) {
            val msgAction = remember(scope, item, onOpenMessages) { NotificationOpenAction(scope, onOpenMessages, item) }
            val deleteRef = remember(item) { DeleteNotificationAction(handleDeleteNotification, item) }
            SystemMessageRow(item, msgAction, onOpenLink, deleteRef)
        } else {
            // Every type not matched above lands here, and its action receives the collab, rewards
            // and generic click callbacks.
            val openAction = remember(scope, item, onOpenCollab, onOpenRewards, onNotificationClick) {
                NotificationClickAction(scope, item, onOpenCollab, onOpenRewards, onNotificationClick)
            }
            val deleteRef = remember(item) { DeleteNotificationAction(handleDeleteNotification, item) }
            NotificationItemRow(item, openAction, deleteRef)
        }
        // This divider sits outside the branches, so it is drawn under every kind of row.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
