/*
 * Gives a show's player two buttons. Each sends a missing-content request in the background and,
 * without waiting for it, adds the episode or season on this device. It then shows a grey note and
 * moves playback to what was added.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.launch

/**
 * A show's player: report the episode or the season as missing (missing_content.php) and add it on this device,
 * then move to what was added.
 */
@Composable
internal fun PlayerMissingContent(movie: TmdbMovie, season: Int, episodes: List<TmdbEpisode>, onMoveTo: (season: Int, episode: Int) -> Unit) {
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    Row {
        // The local store gets the season's episode list and returns the added episode. Its number
        // is used both in the note and as the episode to move to within the same season.
        TextButton(onClick = {
            scope.launch { requestMissingEpisode(movie, season) }
            val added = UserDataStore.addMissingEpisode(movie.tmdbID, season, episodes)
            message = "Reported. Episode ${added.episodeNumber} added to season $season."
            onMoveTo(season, added.episodeNumber)
        }) { Text("Report missing episode") }
        // The season count falls back from numberOfSeasons to the size of seasons, then to the
        // current season. For example, a null count with a list of 3 seasons passes 3. The
        // returned season is then played from episode 1.
        TextButton(onClick = {
            scope.launch { requestMissingSeason(movie) }
            val added = UserDataStore.addMissingSeason(movie.tmdbID, movie.numberOfSeasons ?: movie.seasons?.size ?: season)
            message = "Reported. Season $added added."
            onMoveTo(added, 1)
        }) { Text("Report missing season") }
    }
    message?.let { Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
}
