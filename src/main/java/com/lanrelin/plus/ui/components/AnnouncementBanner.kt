/*
 * Renders one announcement as a dark rounded card with a title, a body and a button row. Opening
 * the link and dismissing the card are left to the caller's callbacks.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.Announcement

/** One announcement from the backend: its title and text, its link if it has one, and a dismiss button. */
@Composable
fun AnnouncementBanner(announcement: Announcement, onDismiss: () -> Unit, onOpenLink: (String) -> Unit) {
    // The first padding lies outside the background, giving a 16dp side margin around the card.
    // The second padding insets the text 12dp inside it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp)).padding(12.dp)
    ) {
        Text(announcement.title, color = Color.White, fontWeight = FontWeight.Bold)
        Text(announcement.content, color = Color.White, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank actionUrl shows no link button, and a missing actionLabel falls back
            // to Open.
            announcement.actionUrl?.takeIf { it.isNotBlank() }?.let { url ->
                TextButton(onClick = { onOpenLink(url) }) { Text(announcement.actionLabel ?: "Open") }
            }
            // Dismiss always shows, whether or not there is a link.
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}
