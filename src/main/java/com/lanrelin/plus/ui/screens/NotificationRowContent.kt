/*
 * Draws one row for a report about a comment: a flag icon in a tinted circle, a bold line naming
 * the reporting user, up to two lines of the comment preview, and an options menu. The text column
 * sits between the icon and the menu. The menu's delete action passes this notification's id to
 * the given callback.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrelin.plus.data.NotificationItem

@Composable
internal fun NotificationRowContent(
    notification: NotificationItem,
    handleDeleteNotification: (Int) -> Unit
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle uses the icon's red at 15% alpha, so it shows as a faint disc behind the
        // full-strength flag.
        Surface(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            color = Color(0xFFFF5252).copy(alpha = 0.15f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Default.Flag,
                    contentDescription = null,
                    tint = Color(0xFFFF5252)
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon, spacer and menu, so
        // the menu stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "@${notification.from_username} reported a comment",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.5.sp
            )
            // A null preview shows as an empty line, and a longer one is cut at two lines with an
            // ellipsis.
            Text(
                text = notification.comment_preview ?: "",
                color = Color.LightGray,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This is keyed only on the notification, so the same lambda is reused across
        // recompositions until a different notification is shown.
        val onDelete: () -> Unit = remember(notification) {
            { handleDeleteNotification(notification.id) }
        }
        NotificationOptionsMenu(onDelete)
    }
}
