package com.lanrelin.plus.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.TvStream
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.ui.components.CastButton
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen

/** Plays one stream of a channel; the other streams of the channel can be picked below it. */
@Composable
fun LiveTvPlayerScreen(viewModel: MainViewModel, screen: Screen.LiveTVPlayer) {
    val context = LocalContext.current
    val index = remember { mutableIntStateOf(screen.initialIndex.coerceIn(0, (screen.streams.size - 1).coerceAtLeast(0))) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val player = remember { ExoPlayer.Builder(context).build() }
    val listener = remember { LiveTVPlayerListener(isPlaying, isBuffering, playbackError) }

    DisposableEffect(player) {
        player.addListener(listener)
        viewModel.activeExoPlayer = player
        val effect = PlayerListenerDisposeEffect(player, listener)
        onDispose {
            effect.dispose()
            PlayerTeardownDisposable(viewModel, context as? Activity, mutableStateOf(player)).dispose()
        }
    }
    DisposableEffect(index.intValue) {
        playbackError.value = null
        screen.streams.getOrNull(index.intValue)?.let { play(player, it, playbackError) }
        onDispose { }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
            when {
                playbackError.value != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(playbackError.value!!, color = Color.White)
                    TextButton(onClick = { playbackError.value = null; screen.streams.getOrNull(index.intValue)?.let { play(player, it, playbackError) } }) { Text("Retry") }
                }
                isBuffering.value -> CircularProgressIndicator()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                listOfNotNull(screen.channelNumber?.let { "CH $it" }, screen.channelName).joinToString("  "),
                Modifier.weight(1f).padding(16.dp), color = Color.White
            )
            CastButton()
        }
        if (screen.streams.size > 1) LazyRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(screen.streams) { i, stream ->
                FilterChip(selected = i == index.intValue, onClick = { index.intValue = i }, label = { Text(stream.label ?: stream.quality ?: stream.title) })
            }
        }
    }
}

// Streams may need their own referrer and user agent. A format the player has no module for
// (HLS without media3-exoplayer-hls) fails like any playback error.
private fun play(player: ExoPlayer, stream: TvStream, playbackError: MutableState<String?>) {
    val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    stream.userAgent?.let { http.setUserAgent(it) }
    stream.referrer?.let { http.setDefaultRequestProperties(mapOf("Referer" to it)) }
    runCatching { DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(stubUrl(stream.url))) }
        .onSuccess { player.setMediaSource(it); player.prepare(); player.playWhenReady = true }
        .onFailure { playbackError.value = "Couldn't play, Try again later." }
}
