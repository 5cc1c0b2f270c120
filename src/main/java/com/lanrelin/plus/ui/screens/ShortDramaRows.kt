/*
 * Short-drama building blocks shared by the screens: two poster cells for shelves and
 * recommendation rows, and two dialogs that stand before a download. The cells keep no state and
 * report taps through onClick; each dialog keeps its own remembered state (the chosen episodes, or
 * whether the sponsor page was opened) and hands the result to its caller only through its
 * callbacks.
 */
package com.lanrelin.plus.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.data.ShortDramaItem

/** A drama as a poster with its title under it; [progress] (0..1) draws a bar when given. */
@Composable
fun ShortDramaYouTubeRow(item: ShortDramaItem, onClick: () -> Unit, progress: Float? = null) {
    // The fixed 120dp width keeps cells even in a horizontal row; aspectRatio 0.7 makes the poster
    // 120 by about 171dp.
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        // The dark background shows while the cover loads or if it fails; the clip rounds both the
        // image and the progress bar drawn over its bottom edge.
        Box(Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray)) {
            AsyncImage(model = item.cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(0.7f))
            // With progress null no bar is drawn at all, which differs from an empty bar at 0f.
            if (progress != null) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter))
        }
        Text(item.title, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

/** A poster with a "<count> <label>" tag, as in "You May Also Like". */
@Composable
fun ShortDramaPosterItem(drama: ShortDramaItem, count: Int, label: String, onClick: () -> Unit) {
    // Narrower than ShortDramaYouTubeRow and with a one-line title, for denser recommendation
    // rows.
    Column(Modifier.width(110.dp).clickable(onClick = onClick)) {
        AsyncImage(model = drama.cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray))
        Text(drama.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A count of 0 or less hides the tag; count 12 with label "episodes" reads "12 episodes".
        if (count > 0) Text("$count $label", color = Color.Gray, fontSize = 11.sp)
    }
}

/** Picks episodes of [drama] to download; [onDownload] gets the chosen episode numbers in order. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ShortDramaBatchDownloadModal(drama: ShortDramaEpisodeFeedItem, episodesCount: Int, onDismiss: () -> Unit, onDownload: (List<Int>) -> Unit) {
    // Holds 1-based episode numbers; remembered per dialog instance, so it starts empty each time
    // the dialog enters composition anew.
    var selected by remember { mutableStateOf(setOf<Int>()) }
    // One box per episode from 1 to episodesCount; a count of 0 or less yields no boxes, so
    // Download can never be enabled. The set is sorted on confirm, so picking 7, then 2, then 5
    // sends [2, 5, 7].
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Download ${drama.title}") },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..episodesCount).forEach { ep ->
                    val on = ep in selected
                    // The colour comes from the on value read in this composition; each tap
                    // replaces the set with a new one, which recomposes the boxes.
                    Box(
                        Modifier.size(40.dp).background(if (on) MaterialTheme.colorScheme.primary else Color.Gray.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                            .clickable { selected = if (on) selected - ep else selected + ep },
                        contentAlignment = Alignment.Center
                    ) { Text("$ep", color = Color.White) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = selected.isNotEmpty(), onClick = { onDownload(selected.sorted()) }) { Text("Download (${selected.size})") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** The ad a free user sees before a download: the sponsor's page opens, then the download can go on. */
@Composable
fun DirectAdDownloadModal(adUrl: String, onAdCompleted: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Flips to true once the sponsor page is requested, turning the confirm button from "Open ad"
    // into "Continue", which calls onAdCompleted; it lives only as long as this dialog's
    // composition, so reopening starts over.
    var opened by remember { mutableStateOf(false) }
    // runCatching absorbs any exception from startActivity, such as no app able to open the URL,
    // and opened is set to true either way; the new-task flag lets the intent start from whatever
    // context LocalContext supplies.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sponsored") },
        text = { Text(if (opened) "Thanks for supporting us. Your download can start." else "Open our sponsor's page to unlock this download.") },
        confirmButton = {
            if (opened) TextButton(onClick = onAdCompleted) { Text("Continue") }
            else TextButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                opened = true
            }) { Text("Open ad") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
