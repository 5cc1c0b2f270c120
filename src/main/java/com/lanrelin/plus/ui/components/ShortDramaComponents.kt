/*
 * Builds pieces of the Shorts screens: a section header, a full-width hero carousel, a loading
 * skeleton for the detail page and a My List dialog with a folder choice. The first three only
 * render and hand clicks to their callbacks. The dialog writes a chosen folder straight into
 * UserDataStore and saves it before calling onToggle and onDismiss, so the folder is stored
 * whatever the caller does.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.ShortDramaItem
import com.lanrelin.plus.data.UserDataStore

/** A section title, with a "See all" action when [onSeeAll] is given. */
@Composable
fun ShortDramaSectionHeader(title: String, accentColor: Color, onSeeAll: (() -> Unit)? = null) {
    // SpaceBetween keeps the title at the left and pushes See all to the right edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Without onSeeAll the link is not drawn at all, so the header shows only the title.
        if (onSeeAll != null) {
            Text(LanguageManager.tr("See all"), color = accentColor, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onSeeAll))
        }
    }
}

/** The featured dramas at the top of the Shorts home, each with Play and More info. */
@Composable
fun ShortDramaHeroSlider(items: List<ShortDramaItem>, onPlayClick: (ShortDramaItem) -> Unit, onMoreInfoClick: (ShortDramaItem) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().height(300.dp)) {
        // Keys join source and id, so equal ids from two sources stay distinct. The same source
        // and id appearing twice would be a duplicate key, which LazyRow rejects.
        items(items, key = { "hero_${it.source}_${it.id}" }) { drama ->
            Box(Modifier.fillParentMaxWidth().height(300.dp)) {
                AsyncImage(model = drama.cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The gradient fades from clear to black going down, darkening the lower part of
                // the cover where the title and buttons sit.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))))
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text(drama.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 2)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        Button(onClick = { onPlayClick(drama) }) { Text(LanguageManager.tr("Play")) }
                        OutlinedButton(onClick = { onMoreInfoClick(drama) }) { Text(LanguageManager.tr("More info")) }
                    }
                }
            }
        }
    }
}

/** Placeholder blocks while a drama's detail loads. */
@Composable
fun ShortDramaDetailSkeleton() {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.fillMaxWidth().height(300.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp)))
        // Three 48 dp bars sit under the 300 dp block, all in the same faint white fill at 8%
        // alpha.
        repeat(3) { Box(Modifier.fillMaxWidth().height(48.dp).background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp))) }
    }
}

/** Adds a drama to My List, choosing one of the user's folders (or none). */
@Composable
fun AddToListFolderModal(
    dramaName: String,
    contentId: String,
    contentType: String,
    isInList: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm button toggles both ways: it removes a listed drama or adds an unlisted one, and
    // leaves any folder assignment untouched.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dramaName) },
        text = {
            Column {
                // Each folder becomes a button, and with no custom folders the body is empty.
                // Picking one stores the folder under contentType_contentId, for example
                // "drama_42", and adds the drama only if it is not yet listed. If the drama is
                // already listed, only the folder changes. The dialog then closes.
                UserDataStore.customFolders.forEach { folder ->
                    TextButton(onClick = {
                        UserDataStore.folderAssignments["${contentType}_$contentId"] = folder
                        UserDataStore.saveSettings()
                        if (!isInList) onToggle()
                        onDismiss()
                    }) { Text(folder) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onToggle(); onDismiss() }) { Text(if (isInList) "Remove from My List" else "My List") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
