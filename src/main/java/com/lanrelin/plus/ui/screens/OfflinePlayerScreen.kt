/*
 * Builds a player that reads only from the download cache and makes a new one whenever activeId
 * changes, so moving to another download tears down the old player and sets up the next. The
 * download list flow drives the title, the error line and the up-next line. Each player's listener
 * is given the hasError, isPlaying, hasEnded and activeId states, which outlive player changes. A
 * DisposableEffect loads and starts the download and saves progress on dispose, a LaunchedEffect
 * keyed on the same player seeks to the saved position, and ON_STOP saves too.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.DownloadStatus
import com.lanrelin.plus.data.LanreLinDownloadManager
import com.lanrelin.plus.data.getWatchProgress
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Plays a finished download from the download cache, with no network, from where it was last left.
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun OfflinePlayerScreen(viewModel: MainViewModel, downloadId: String) {
    val context = LocalContext.current
    val manager = LanreLinDownloadManager.get(context)
    val downloads by manager.downloads.collectAsState()
    // Remembered with no key, so a later downloadId argument is ignored; after the first
    // composition only the listener, which is handed this state, moves it.
    val activeId = remember { mutableStateOf(downloadId) }
    // Null when the active id is missing from the list; the title line then shows an empty string.
    val item = downloads.firstOrNull { it.id == activeId.value }
    // Secret previews and unfinished downloads are never offered as the next item.
    val completed = downloads.filter { it.status == DownloadStatus.COMPLETED && !it.isSecretPreview }
    // One past the active entry: with completed [a, b, c] and b active, 1 + 1 gives c; with c
    // active, 3 gives null. An active id missing from the list gives -1 + 1 = 0, the first
    // completed download.
    val next = completed.getOrNull(completed.indexOfFirst { it.id == activeId.value } + 1)
    val hasError = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val hasEnded = remember { mutableStateOf(false) }

    // Keyed on activeId, so a new id builds a new player and the DisposableEffect below disposes
    // the old one.
    val player = remember(activeId.value) {
        // With no upstream factory, a read the cache can't serve fails instead of going to the
        // network.
        val cacheOnly = CacheDataSource.Factory().setCache(manager.cache).setUpstreamDataSourceFactory(null)
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(cacheOnly)).build()
    }
    DisposableEffect(player) {
        val listener = OfflinePlayerListener(hasError, isPlaying, next, { _, _, _ -> viewModel.goBack() }, hasEnded, activeId)
        player.addListener(listener)
        // With no record in the download index, the player gets no media item and nothing plays.
        manager.media3DownloadManager.downloadIndex.getDownload(activeId.value)?.let {
            player.setMediaItem(it.request.toMediaItem())
            player.prepare()
            player.playWhenReady = true
        }
        viewModel.activeExoPlayer = player
        onDispose {
            // The listener is removed first so the teardown below doesn't write into this screen's
            // states.
            player.removeListener(listener)
            // Leaving saves where the download stopped, read before the teardown releases the player (the view model's scope outlives the screen).
            val position = mutableLongStateOf(player.currentPosition)
            // The id and position are copied into new state objects now, so later changes to
            // activeId don't change what is saved.
            viewModel.viewModelScope.launch { saveProgressOnDispose(context, mutableStateOf(activeId.value), position) }
            PlayerTeardownDisposable(viewModel, context as? Activity, mutableStateOf(player)).dispose()
        }
    }

    // Opening the download again resumes there; leaving the app saves too, as the screen stays composed then.
    LaunchedEffect(player) {
        // Only the first stored value is read; 0 or less leaves playback at the start.
        val saved = AppDataStore.getWatchProgress(activeId.value).first()
        // The player is used on the main thread only; the read may resume elsewhere.
        if (saved > 0) withContext(Dispatchers.Main) { player.seekTo(saved) }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Saves under whatever id is active when the app stops, at the player's position at that
        // moment.
        viewModel.viewModelScope.launch { saveProgressOnExit(context, mutableStateOf(activeId.value), mutableLongStateOf(player.currentPosition)) }
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // The factory runs once; update re-attaches the player so the view follows the new
            // player made on an id change.
            AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize(), update = { it.player = player })
        }
        Text(item?.title ?: "", Modifier.padding(12.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        if (hasError.value) Text("This download can't be played.", Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
        // Shown only after the current item ended and while a later completed download exists.
        if (hasEnded.value && next != null) {
            Text("Up next: ${next.title}", Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
