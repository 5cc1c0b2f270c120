/*
 * Three composables for anime: a detail page, the player route and a home row. The detail page
 * starts from the show carried in the screen, swaps in the fuller entry fetched by MAL id, and
 * reads saved progress under "anime_<id>" to choose between Continue and Play. Every play action
 * goes through MainViewModel.playAnime. The player route forwards the screen's stream data to
 * animePlayerScreen and saves progress for that same show and episode.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import com.lanrelin.plus.data.MegaPlayShow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.dismissAnnouncement
import com.lanrelin.plus.viewmodel.fetchAnnouncements
import com.lanrelin.plus.viewmodel.playAnime
import com.lanrelin.plus.viewmodel.saveAnimeProgress
import com.lanrelin.plus.viewmodel.toggleSavedAnime

/** An anime from Jikan: poster, facts, where the user left off, and its episodes. */
@Composable
fun AnimeDetailsScreen(viewModel: MainViewModel, screen: Screen.AnimeDetails) {
    // Reset whenever the screen carries a different show, then replaced by the fetched entry
    // below; a failed fetch keeps the entry passed in.
    var show by remember(screen.show) { mutableStateOf(screen.show) }
    // The triple is read as position, an unread middle value, and last episode; until the flow
    // emits, (0, 0, 0) stands for no progress, so Play shows.
    val progress by remember(show.animeMalID) { viewModel.repository.watchProgressFlow("anime_${show.animeMalID}") }
        .collectAsState(Triple(0L, 0, 0))
    // A row entry may lack the episode count; the full entry comes from Jikan.
    LaunchedEffect(screen.show.animeMalID) {
        // runCatching turns any exception from the lookup, the Int conversion included, into null,
        // and the page keeps what it had.
        runCatching { viewModel.repository.getAnimeShowById(screen.show.animeMalID.toInt()) }.getOrNull()?.let { show = it }
    }
    val onText = MaterialTheme.colorScheme.onBackground
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        item {
            Row {
                AsyncImage(model = show.image, contentDescription = show.displayTitle, modifier = Modifier.size(110.dp, 160.dp))
                Column(Modifier.padding(start = 12.dp)) {
                    Text(show.displayTitle, style = MaterialTheme.typography.titleLarge, color = onText)
                    // A missing type falls back to "Anime" and a missing score to "N/A", giving a
                    // line such as "TV · 12 episodes · 8.5".
                    Text("${show.animeType ?: "Anime"} · ${show.episodeCount} episodes · ${show.score ?: "N/A"}", color = onText)
                    val (position, _, lastEpisode) = progress
                    // Resumes only when a position was saved: position 90000 with last episode 3
                    // shows "Continue episode 3" and passes both to playAnime.
                    if (position > 0) {
                        Button(onClick = { viewModel.playAnime(show, lastEpisode, position) }) { Text("Continue episode $lastEpisode") }
                    } else {
                        Button(onClick = { viewModel.playAnime(show, 1) }) { Text("Play") }
                    }
                    // Saved ids use the same "anime_<id>" form as the progress key; the button
                    // reads the ids on each recomposition, so it follows toggles.
                    val inList = "anime_${show.animeMalID}" in viewModel.uiState.collectAsState().value.savedIds
                    OutlinedButton(onClick = { viewModel.toggleSavedAnime(show) }) { Text(if (inList) "In My List" else "My List") }
                }
            }
            Text("Episodes", Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, color = onText)
        }
        // At least one episode is always listed, so a count of 0 or less still offers "Episode 1".
        items((1..show.episodeCount.coerceAtLeast(1)).toList()) { episode ->
            Text("Episode $episode", Modifier.fillMaxWidth().clickable { viewModel.playAnime(show, episode) }.padding(vertical = 10.dp), color = onText)
        }
    }
}

/** The anime player as the router shows it: progress saved as it plays, back to the previous screen. */
@Composable
fun AnimePlayerRoute(viewModel: MainViewModel, screen: Screen.AnimePlayer) {
    // Downloads are off for anime here, with no queue state and an empty action. isMovie is true
    // only for the exact type "Movie", compared with case.
    animePlayerScreen(
        show = screen.show,
        episode = screen.episode,
        streamUrl = screen.streamUrl,
        resumePositionMs = screen.resumePositionMs,
        onPlaybackPositionUpdate = { pos -> viewModel.saveAnimeProgress(screen.show, screen.episode, pos) },
        isDownloadQueued = false,
        onDownload = {},
        onBack = { viewModel.goBack() },
        announcements = viewModel.uiState.collectAsState().value.announcements,
        onDismissAnnouncement = viewModel::dismissAnnouncement,
        onFetchAnnouncements = viewModel::fetchAnnouncements,
        isMovie = screen.show.animeType == "Movie"
    )
}

/** A home row of anime posters. */
@Composable
internal fun AnimeRow(title: String, shows: List<MegaPlayShow>, onClick: (MegaPlayShow) -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(title, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each MAL id must appear once per list, since it is the item key.
            items(shows, key = { it.animeMalID }) { show ->
                Column(Modifier.width(110.dp).clickable { onClick(show) }) {
                    AsyncImage(model = show.image, contentDescription = show.displayTitle, modifier = Modifier.size(110.dp, 160.dp))
                    // Titles wrap to at most two lines under the 110 dp poster.
                    Text(show.displayTitle, style = MaterialTheme.typography.bodySmall, maxLines = 2, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}
