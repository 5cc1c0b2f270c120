/*
 * Shows an inline trailer whose loading is done by loadTrailer, which is given the video key, a
 * new extractor, the media type and the four state holders declared here. The UI reads those
 * holders in order: an error message first, then a player view once a player exists, and a spinner
 * until then. Effects keyed on videoKey restart the loading and release the player whenever the
 * key changes.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.core.trailer.InAppYouTubeExtractor
import com.lanrelin.plus.data.AppDataStore
import kotlinx.coroutines.flow.first

/** Plays a title's YouTube trailer inline (muted when the TRAILERS_MUTED preference says so). */
@Composable
fun TrailerPlayer(videoKey: String, mediaType: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val isMuted = remember { mutableStateOf(false) }
    val isVideoLoaded = remember { mutableStateOf(false) }
    val isErrorState = remember { mutableStateOf(false) }
    val exoPlayerState = remember { mutableStateOf<ExoPlayer?>(null) }
    LaunchedEffect(videoKey) {
        // The preference is read once per key, from the flow's first value, before loading starts.
        // A later change to it does not reach this trailer.
        isMuted.value = AppDataStore.appPreferencesFlow(context).first().trailersMuted
        loadTrailer(videoKey, InAppYouTubeExtractor(), mediaType, context, isMuted, isVideoLoaded, isErrorState, exoPlayerState)
    }
    // Releases whatever player is held when the key changes or the composable leaves composition.
    DisposableEffect(videoKey) { onDispose { exoPlayerState.value?.release() } }
    Box(modifier, contentAlignment = Alignment.Center) {
        val player = exoPlayerState.value
        when {
            isErrorState.value -> Text("Trailer unavailable", color = MaterialTheme.colorScheme.onBackground)
            // factory runs only once, so update reassigns the player whenever the state holds a
            // new instance.
            player != null -> AndroidView(factory = { PlayerView(it).apply { this.player = player } }, update = { it.player = player })
            else -> CircularProgressIndicator()
        }
    }
}
