/*
 * Shows a dialog for picking episodes of one season to download. The picks live in a state map
 * from episode number to a checked flag, seeded with the episode the dialog was opened from. Each
 * row toggles its entry through EpisodeSelectionToggle, which also receives the download cap, the
 * premium flag and the upgrade notice's state. Confirming downloads at once for premium users;
 * otherwise it stores an ad URL. On the next composition that URL replaces the dialog with
 * DirectAdDownloadModal, whose completion runs the same download.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrelin.plus.data.BackgroundStreamResolver
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore

/**
 * A show's episodes to download, opened from an episode's row with that one picked. More than FeatureGate.maxDownloads
 * at once only with premium (EpisodeSelectionToggle); without premium a sponsor's page comes first (DirectAdDownloadModal).
 * Each picked episode is queued and its stream resolved in the background (BackgroundStreamResolver).
 */
@Composable
internal fun EpisodeDownloadModal(movie: TmdbMovie, season: Int, episodes: List<TmdbEpisode>, targetEpisode: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isPremium = FeatureGate.isPremium.collectAsStateWithLifecycle()
    val maxDownloads = FeatureGate.maxDownloads.collectAsStateWithLifecycle()
    // Picks are read by value, so an entry set to false counts as unpicked both in the button
    // count and in the download.
    val selectedEpisodes = remember { mutableStateMapOf(targetEpisode to true) }
    val showUpgradeMaxDialog = remember { mutableStateOf(false) }
    // Null means no ad is pending and the picker is shown.
    var pendingAdUrl by remember { mutableStateOf<String?>(null) }
    // Checked episodes are queued in ascending order, so picks {5, 2} queue 2, then 5. Each gets
    // an id such as "tv_1399_s1_e2" for id 1399, season 1, episode 2. The modal closes after
    // queuing.
    val download: () -> Unit = {
        selectedEpisodes.filterValues { it }.keys.sorted().forEach { ep ->
            BackgroundStreamResolver.resolveAndDownloadEpisode(
                context, "tv_${movie.tmdbID}_s${season}_e$ep", movie.tmdbID.toString(), season, ep, movie.displayTitle, "S$season E$ep",
                movie.posterPath?.let { "https://image.tmdb.org/t/p/w342$it" }, "https://www.themoviedb.org/tv/${movie.tmdbID}/season/$season/episode/$ep"
            )
        }
        onDismiss()
    }
    // The early return hides both dialogs while the ad runs. Finishing the ad downloads and
    // closes, and dismissing the ad closes without downloading.
    pendingAdUrl?.let { DirectAdDownloadModal(it, onAdCompleted = download, onDismiss = onDismiss); return }
    // The upgrade notice draws over the picker, and closing it clears only its own flag.
    if (showUpgradeMaxDialog.value) AlertDialog(
        onDismissRequest = { showUpgradeMaxDialog.value = false },
        title = { Text("Premium") },
        text = { Text("Without premium, up to ${maxDownloads.value} episodes download at once.") },
        confirmButton = { TextButton(onClick = { showUpgradeMaxDialog.value = false }) { Text("OK") } }
    )
    // Download is enabled only when at least one pick is true. Premium comes from either the
    // FeatureGate flow or UserDataStore.hasPremiumAccess. When FeatureGate has no ad URL, a fixed
    // fallback URL is used.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Download ${movie.displayTitle} · Season $season") },
        text = {
            LazyColumn {
                // Rows are keyed by episode number, which must be unique within the season's list.
                items(episodes, key = { it.episodeNumber }) { ep ->
                    val selected = selectedEpisodes[ep.episodeNumber] == true
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = EpisodeSelectionToggle(selected, selectedEpisodes, ep.episodeNumber, maxDownloads, isPremium, showUpgradeMaxDialog)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null onCheckedChange leaves the whole row's clickable to handle taps,
                        // so the checkbox only displays the state.
                        Checkbox(checked = selected, onCheckedChange = null)
                        Text("${ep.episodeNumber}. ${ep.name.orEmpty()}")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = selectedEpisodes.containsValue(true), onClick = {
                if (isPremium.value || UserDataStore.hasPremiumAccess) download() else pendingAdUrl = FeatureGate.getRandomAdUrl() ?: "https://ads.example/s/ads.php"
            }) { Text("Download (${selectedEpisodes.count { it.value }})") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
