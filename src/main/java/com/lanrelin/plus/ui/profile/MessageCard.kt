/*
 * Draws one message as a tappable card holding the title, an optional image, the body, the
 * createdAt string as it is stored, and an optional link button. A tap on the card goes to
 * onClick, while the button hands its URL to onOpenLink.
 */
package com.lanrelin.plus.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.Message

/** One admin message: unread ones are bold; a link shows as a button under the body. */
@Composable
internal fun MessageCard(msg: Message, onClick: () -> Unit, onOpenLink: (String) -> Unit) {
    // clickable comes after padding in the chain, so the outer 16 dp by 6 dp margin around the
    // card does not react to taps.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(msg.title, fontWeight = if (msg.isRead) FontWeight.Normal else FontWeight.Bold)
            msg.imageUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) }
            Text(msg.body, style = MaterialTheme.typography.bodyMedium)
            Text(msg.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Without a label the button reads "Open"; with no linkUrl no button appears, whatever
            // the label.
            msg.linkUrl?.let { url -> TextButton(onClick = { onOpenLink(url) }) { Text(msg.linkLabel ?: "Open") } }
        }
    }
}
