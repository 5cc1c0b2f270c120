/*
 * Renders one row of the saved-websites list. CustomWebsiteItem holds the drag index and offset as
 * remembered states. It passes them, with the list and both callbacks, into a WebsiteItemContent
 * that is rebuilt only when the list or a callback changes, then calls that object with the lazy
 * item scope and the row index. WebsiteCardContent draws the card itself, reading the domain's
 * visit count from UserDataStore. Pin and move-up go straight to UserDataStore, while visit and
 * remove go to the caller's callbacks.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.UserDataStore

/** One saved website of [CustomWebsitesScreen]: the card of [WebsiteItemContent] for row [index]. */
@Composable
internal fun LazyItemScope.CustomWebsiteItem(
    index: Int,
    url: String,
    allWebsites: List<String>,
    draggingIndex: Int?,
    dragOffsetY: Float,
    onVisit: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    // Both states are created once per item slot, seeded from the values passed on first
    // composition.
    val draggingIndexState = remember { mutableStateOf(draggingIndex) }
    val dragOffsetYState = remember { mutableFloatStateOf(dragOffsetY) }
    // The content object is remembered against the list and both callbacks, so an unchanged row
    // reuses it. It is then invoked with this LazyItemScope and the row's index.
    remember(allWebsites, onVisit, onRemove) {
        WebsiteItemContent(allWebsites, draggingIndexState, dragOffsetYState, allWebsites, onVisit, onRemove)
    }(this, index)
}

/** The inside of a website card: its domain and visit count (a tap visits it), pin, move up and remove. */
@Composable
internal fun WebsiteCardContent(
    url: String,
    index: Int,
    allWebsites: List<String>,
    domain: String,
    onVisit: (String) -> Unit,
    onRemove: (String) -> Unit,
    draggingIndexState: MutableState<Int?>,
    dragOffsetYState: MutableFloatState,
    isPinned: Boolean,
) {
    // A domain with no recorded visits shows 0.
    val visits = UserDataStore.websiteVisitCounts[domain] ?: 0
    Row(Modifier.fillMaxWidth().clickable { onVisit(url) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(domain, fontWeight = FontWeight.Bold)
            // Only a count of exactly 1 uses the singular, so 0 reads "0 visits".
            Text(if (visits == 1) "1 visit" else "$visits visits", style = MaterialTheme.typography.bodySmall)
        }
        // The pin toggle is keyed by the full url. isPinned only chooses the accessibility label,
        // not the action.
        IconButton(onClick = { UserDataStore.togglePinWebsite(url) }) {
            Icon(Icons.Default.PushPin, if (isPinned) "Unpin $domain" else "Pin $domain")
        }
        // Moving up by one place is disabled on the first row, and whenever the list holds a
        // single site.
        IconButton(onClick = { UserDataStore.moveWebsite(url, -1) }, enabled = index > 0 && allWebsites.size > 1) {
            Icon(Icons.Default.KeyboardArrowUp, "Move up")
        }
        // Removal goes through the caller's onRemove rather than UserDataStore directly.
        IconButton(onClick = { onRemove(url) }) { Icon(Icons.Default.Delete, "Remove $domain") }
    }
}
