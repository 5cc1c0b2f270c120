/*
 * Builds the notification rows. A shared frame lays out the title, an optional body, optional
 * extra content and the timestamp, and adds an options menu whose single entry is Delete. Reminder
 * and system-message rows take their title from comment_preview with fallback text, and system
 * messages add a link button. The general row builds its title from the sender and the type. A row
 * counts as unread when read_flag equals 0.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.NotificationItem

// The rows NotificationItemContent draws. Unread rows are bold.

@Composable
internal fun NotificationOptionsMenu(onDelete: () -> Unit) {
    // The open flag is remembered per row. Choosing Delete closes the menu before calling
    // onDelete.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Options") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Delete") }, onClick = { open = false; onDelete() })
        }
    }
}

/**
 * Any read_flag other than 0 is drawn in normal weight. The body is skipped when null or blank,
 * and extra sits between the body and the timestamp.
 */
@Composable
private fun NotificationRowFrame(item: NotificationItem, title: String, body: String?, onClick: () -> Unit, onDelete: () -> Unit, extra: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = if (item.read_flag == 0) FontWeight.Bold else FontWeight.Normal, color = MaterialTheme.colorScheme.onBackground)
            if (!body.isNullOrBlank()) Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            extra()
            Text(item.created_at, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        NotificationOptionsMenu(onDelete)
    }
}

/**
 * Uses generic "out" text as the title when comment_preview is null.
 */
@Composable
internal fun ReminderReleasedRow(item: NotificationItem, onClick: () -> Unit, onDelete: () -> Unit) =
    NotificationRowFrame(item, item.comment_preview ?: "A title you were reminded of is out", item.messageBody, onClick, onDelete)

@Composable
internal fun SystemMessageRow(item: NotificationItem, onClick: () -> Unit, onOpenLink: (String) -> Unit, onDelete: () -> Unit) =
    NotificationRowFrame(item, item.comment_preview ?: "Message", item.messageBody, onClick, onDelete) {
        // The link button appears only for a non-blank URL and passes it to onOpenLink, with its
        // label falling back to "Open link". A tap elsewhere on the row still calls onClick.
        item.messageLinkUrl?.takeIf { it.isNotBlank() }?.let { url ->
            TextButton(onClick = { onOpenLink(url) }) { Text(item.messageLinkLabel ?: "Open link") }
        }
    }

@Composable
internal fun NotificationItemRow(item: NotificationItem, onClick: () -> Unit, onDelete: () -> Unit) {
    // The sender is "@username" when a username exists, otherwise the display name.
    val who = item.from_username?.let { "@$it" } ?: item.from_user_display_name
    // Known types map to a phrase: a "reply" from ann reads "@ann replied to your comment".
    // Unknown types use the preview as the title, or the sender when there is no preview.
    val what = when (item.type) {
        "like" -> "$who liked your comment"
        "reply" -> "$who replied to your comment"
        "mention", "short_drama_mention" -> "$who mentioned you"
        "collab_invite" -> "$who invited you to a shared folder"
        "gift_received" -> "$who sent you points"
        else -> item.comment_preview ?: who
    }
    // The preview is passed as the body only when it differs from the title, so an unknown type
    // whose title is the preview does not show it twice.
    NotificationRowFrame(item, what, item.comment_preview.takeIf { what != it }, onClick, onDelete)
}
