/*
 * Plays one title through a list of servers. The Clean HD server resolves a direct stream and
 * plays it in an ExoPlayer; every other server loads its embed page in a WebView. The chosen
 * server, season and episode are Compose state. From them come the item id, the page url (carrying
 * the resume position only for the episode the screen was opened on) and the bridge the page calls
 * to save progress. A new item rebuilds the Clean HD player together with its notification and
 * dispose effect, and the WebView reloads when the url changes. A custom-sources player can take
 * over the whole screen, and a subtitle choice reloads the ExoPlayer item at the same position.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.AppDataStore
import com.lanrelin.plus.data.CleanStreamResolver
import com.lanrelin.plus.repository.SubtitleRepository
import com.lanrelin.plus.repository.SubtitleResult
import com.lanrelin.plus.util.getDefaultLanguageName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import android.view.WindowManager
import android.webkit.WebView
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.data.CapturedMediaStream
import com.lanrelin.plus.data.CustomSource
import com.lanrelin.plus.data.CustomSourcesRepository
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.data.imdbPlayerSources
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.ui.LoadCustomSourcesEffect137
import com.lanrelin.plus.ui.components.CastButton
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.savePlaybackProgress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays a movie or an episode through the embed servers: the chosen server's page in a WebView, and the server list.
 * With an IMDb id (Screen.ImdbPlayer) the servers are the IMDb server list, addressed by that id.
 */
@Composable
fun PlayerScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.Player, imdbId: String? = null) {
    val context = LocalContext.current
    // Null until the preferences flow gives its first value; the PlayerView applies whatever it
    // holds on each update.
    val subtitlePrefs by androidx.compose.runtime.produceState<com.lanrelin.plus.data.AppPreferences?>(null) { AppDataStore.appPreferencesFlow(context).collect { value = it } }
    val activity = context as? Activity
    val movie = screen.movie
    // Remembered once with no key, and without the backup_servers entry.
    val sources = remember { (if (imdbId != null) imdbPlayerSources else getMovieTvPlayerSources()).filter { it.id != "backup_servers" } }
    // An unknown source id gives -1, which is raised to 0, the first server.
    var sourceIndex by remember { mutableIntStateOf(sources.indexOfFirst { it.id == screen.source.id }.coerceAtLeast(0)) }
    // Falls back to the screen's own source when the list has no entry at that index.
    val source = sources.getOrElse(sourceIndex) { screen.source }
    val currentSeason = remember { mutableStateOf(screen.tvSeason) }
    val currentEpisode = remember { mutableStateOf(screen.tvEpisode) }
    // TV playback needs both a season and an episode; a TV title missing either plays the movie
    // url.
    val isTvPlayback = movie.isTv && currentSeason.value != null && currentEpisode.value != null
    val tmdbId = movie.tmdbID.toString()
    val streamId = imdbId ?: tmdbId
    val rawUrl = if (isTvPlayback) {
        // Uses the first url candidate, or the single tvUrl when there are none, and calls it with
        // the id, season and episode; isTvPlayback has already checked that both are non-null.
        source.tvUrlCandidates.ifEmpty { listOf(source.tvUrl) }.first()(streamId, currentSeason.value!!, currentEpisode.value!!)
    } else source.movieUrlCandidates.ifEmpty { listOf(source.movieUrl) }.first()(streamId)
    // The saved position belongs to the episode the player was opened on; another episode starts from its beginning.
    val resumePositionMs = screen.resumePositionMs.takeIf { currentSeason.value == screen.tvSeason && currentEpisode.value == screen.tvEpisode }
    val url = playbackUrlWithResume(rawUrl, source.id, resumePositionMs)

    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    var loadedUrl by remember { mutableStateOf<String?>(null) }
    val isEmbedLoading = remember { mutableStateOf(true) }
    val isFullScreen = remember { mutableStateOf(false) }
    val hideCustomView = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on the url, so each new page starts with no captured stream and an unclaimed capture
    // flag.
    val capturedStream = remember(url) { mutableStateOf<CapturedMediaStream?>(null) }
    val streamCaptureClaimed = remember(url) { AtomicBoolean(false) }
    // Keys the Clean HD effect, the subtitle choice and the custom sources: tmdb 550, season 2,
    // episode 3 gives "tv_550_s2_e3", and a movie gives "movie_550".
    val itemId = if (isTvPlayback) "tv_${tmdbId}_s${currentSeason.value}_e${currentEpisode.value}" else "movie_$tmdbId"
    val isCleanHd = source.id == "server0_clean"
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    var cleanHdStatus by remember { mutableStateOf<String?>(null) }
    val subtitleConfig = remember(itemId) { mutableStateOf<MediaItem.SubtitleConfiguration?>(null) }
    // Runs again when the server or the item changes. Leaving Clean HD sets exoPlayer to null,
    // which replaces the effects and the notification keyed on it.
    LaunchedEffect(isCleanHd, itemId) {
        if (!isCleanHd) { exoPlayer = null; return@LaunchedEffect }
        cleanHdStatus = "Finding a clean stream…"
        val season = currentSeason.value.takeIf { isTvPlayback }
        val episode = currentEpisode.value.takeIf { isTvPlayback }
        val stream = CleanStreamResolver.resolveStreamForPlayer(context, streamId, season, episode, isTvPlayback, sessionKey = itemId)
        // No stream means no player; the status text tells the user to try another server.
        if (stream == null) {
            cleanHdStatus = "No clean stream found. Try another server."
            return@LaunchedEffect
        }
        // The subtitle is found before the player is built, so it goes into the first media item.
        val subtitleUrl = cleanHdSubtitleUrl(context, movie.tmdbID, isTvPlayback, season, episode, itemId, uiState.languagePreference)
        // The player is built and driven on the main thread, whichever thread the lookups resumed on.
        withContext(Dispatchers.Main) {
            val player = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(stream.requestHeaders)))
                .build()
            player.setMediaItem(cleanHdMediaItem(stream, subtitleUrl))
            player.prepare()
            // resumePositionMs is null for any episode other than the opened one, so those start
            // at the beginning.
            resumePositionMs?.let { player.seekTo(it) }
            player.playWhenReady = true
            viewModel.activeExoPlayer = player
            exoPlayer = player
            cleanHdStatus = null
        }
    }
    // Keyed on the player, so PiP events are always handled against the current player, or null.
    LaunchedEffect(exoPlayer) { viewModel.events.collect { handlePipEvent(it, exoPlayer) } }
    // A subtitle the user picks or uploads replaces the playing one, at the same position.
    LaunchedEffect(exoPlayer, subtitleConfig.value) {
        // Does nothing until there is a player, a chosen subtitle and an item playing.
        val player = exoPlayer ?: return@LaunchedEffect
        val config = subtitleConfig.value ?: return@LaunchedEffect
        val item = player.currentMediaItem ?: return@LaunchedEffect
        // Rebuilds the current item with only the new subtitle and starts it at the current
        // position; prepare is needed for the new item to load.
        player.setMediaItem(item.buildUpon().setSubtitleConfigurations(listOf(config)).build(), player.currentPosition)
        player.prepare()
    }
    // A player's position is saved under the episode it was made for, not the one the user has moved on to.
    val playerSeason = remember(exoPlayer) { mutableStateOf(currentSeason.value) }
    val playerEpisode = remember(exoPlayer) { mutableStateOf(currentEpisode.value) }
    // The native stream shows in a media notification (title, season and episode); the IMDb player has its own adapter.
    val notificationManager = remember(exoPlayer) {
        // Null while there is no player, so no notification exists then.
        exoPlayer?.let { player ->
            playbackNotificationManager(context, player,
                if (imdbId != null) ImdbPlayerNotificationAdapter(isTvPlayback, movie, playerSeason, playerEpisode)
                else PlaybackNotificationAdapter(isTvPlayback, movie, playerSeason, playerEpisode))
        }
    }
    DisposableEffect(exoPlayer) {
        // Its result is this effect's dispose action, which runs when the player changes or the
        // screen leaves.
        PlaybackDisposeEffect(notificationManager, exoPlayer, viewModel, movie, isTvPlayback, activity, context, playerSeason, playerEpisode)
    }

    // A new bridge for each season and episode; it starts at the resume position or 0 and saves
    // under that episode (season and episode are null for a movie).
    val bridge = remember(currentSeason.value, currentEpisode.value) {
        val season = currentSeason.value.takeIf { isTvPlayback }
        val episode = currentEpisode.value.takeIf { isTvPlayback }
        WebViewPlaybackBridge(resumePositionMs ?: 0L) { pos -> viewModel.savePlaybackProgress(tmdbId, pos, season, episode) }
    }

    DisposableEffect(activity) {
        // The flag is added on entry; KeepScreenOnEffect builds the action that runs when the
        // screen leaves.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnEffect(activity)
    }
    // The outgoing bridge is flushed when a new episode replaces it or the screen leaves.
    DisposableEffect(bridge) { onDispose { bridge.flush() } }
    // Keyed on Unit, so it lives for the whole screen rather than for one episode.
    DisposableEffect(Unit) { WebViewDisposeEffect(webViewRef, bridge) }

    // The admin's own sources for this title (custom_sources.php), played in CustomPlayerScreen over this one.
    val customSources = remember { mutableStateOf<List<CustomSource>>(emptyList()) }
    var showCustomPlayer by remember { mutableStateOf(false) }
    val customRepo = remember { CustomSourcesRepository() }
    // Loaded again for each item, asking with the season and episode now playing rather than the
    // ones the screen opened with.
    LaunchedEffect(itemId) {
        val playing = screen.copy(tvSeason = currentSeason.value.takeIf { isTvPlayback }, tvEpisode = currentEpisode.value.takeIf { isTvPlayback })
        // The returned function is run with this effect's coroutine scope.
        LoadCustomSourcesEffect137(customRepo, playing, customSources)(this)
    }
    if (showCustomPlayer) {
        CustomPlayerScreen(movie, customSources.value, currentSeason.value.takeIf { isTvPlayback }, currentEpisode.value.takeIf { isTvPlayback },
            onBack = { showCustomPlayer = false },
            onPlaybackPositionUpdate = { pos, s, e -> viewModel.savePlaybackProgress(tmdbId, pos, s, e) },
            pipEvents = viewModel.events)
        // Nothing below is composed while the custom player shows, but the effects above stay
        // active.
        return
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // The player view appears only once a player exists; the status text is drawn over it.
        if (isCleanHd) Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            exoPlayer?.let { player ->
                AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize(), update = { it.player = player; it.applySubtitlePreferences(subtitlePrefs) })
            }
            cleanHdStatus?.let { Text(it, color = Color.White) }
        } else Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Sets loadedUrl to null so a newly made WebView loads the url in its
                        // first update.
                        webViewRef.value = this
                        loadedUrl = null
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Lets the embed start playing without a tap.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Without an Activity no chrome client is set; with an IMDb id the IMDb
                        // client is used.
                        activity?.let { webChromeClient = if (imdbId != null) ImdbPlayerWebChromeClient(it, isFullScreen, hideCustomView) else FullscreenChromeClient(it, isFullScreen, hideCustomView) }
                    }
                },
                update = { view ->
                    if (url != loadedUrl) {
                        // The page reports to the bridge of the episode it plays (a new episode gets a new bridge).
                        view.addJavascriptInterface(bridge, "lanrelinPlayback")
                        // Each new url gets a new client holding that url, the fresh capture state
                        // and the current bridge.
                        view.webViewClient = if (imdbId != null) ImdbPlayerWebViewClient(isEmbedLoading, streamCaptureClaimed, url, capturedStream, bridge)
                            else PlayerWebViewClient(isEmbedLoading, streamCaptureClaimed, url, capturedStream, bridge)
                        // Recorded before loading, so later recompositions with the same url don't
                        // reload the page.
                        loadedUrl = url
                        view.loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // The web client is handed isEmbedLoading, and the spinner shows while it is true.
            if (isEmbedLoading.value) CircularProgressIndicator()
        }
        // In picture-in-picture only the video is shown.
        if (!uiState.isInPipMode) Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Movies have a title and shows a name; if neither is set the text is empty.
                Text(movie.title ?: movie.name.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Color.White)
                CastButton()
            }
            if (isTvPlayback) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Season ${currentSeason.value} · Episode ${currentEpisode.value}", color = Color.White)
                    // Adds one to the episode and keeps the season: S2E8 becomes S2E9. The new
                    // itemId and url reload the page or rebuild the Clean HD player.
                    TextButton(onClick = { currentEpisode.value = currentEpisode.value!! + 1 }) { Text("Next episode") }
                }
                // The Details page's episodes count only when they are the played season's (a season added here has none from TMDB).
                PlayerMissingContent(movie, currentSeason.value!!, uiState.currentSeasonEpisodes.takeIf { uiState.detailsSeason == currentSeason.value && uiState.details?.tmdbID == movie.tmdbID }.orEmpty()) { s, e ->
                    currentSeason.value = s
                    // A pick sets both season and episode, so the item changes once for the pair.
                    currentEpisode.value = e
                }
            }
            capturedStream.value?.let { Text("Stream found: ${it.url}", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
            // Subtitle choices are offered only for Clean HD, the one path that plays in an
            // ExoPlayer.
            if (isCleanHd) PlayerSubtitles(viewModel.repository, movie, isTvPlayback, currentSeason, currentEpisode, subtitleConfig, uiState.languagePreference)
            if (customSources.value.isNotEmpty()) TextButton(onClick = { showCustomPlayer = true }) { Text("Custom sources (${customSources.value.size})") }
            Text("Servers", color = Color.White, modifier = Modifier.padding(top = 8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a chip changes the source, so the url and isCleanHd change with it.
                itemsIndexed(sources) { index, item ->
                    FilterChip(selected = index == sourceIndex, onClick = { sourceIndex = index }, label = { Text(item.label) })
                }
            }
        }
    }
}

// The subtitle the user saved for this item (custom_sub_<item> in lanrelin_custom_subs) wins; otherwise
// the subtitle host is asked for one in the preferred language, shifted by the saved offset.
private suspend fun cleanHdSubtitleUrl(context: Context, tmdbId: Long, isTv: Boolean, season: Int?, episode: Int?, itemId: String, languagePreference: String): String? {
    // A subtitle saved for this item is returned without asking the subtitle host.
    context.getSharedPreferences("lanrelin_custom_subs", Context.MODE_PRIVATE).getString("custom_sub_$itemId", null)?.let { return it }
    // Only the first stored preferences value is used for the offset.
    val offsetMs = AppDataStore.appPreferencesFlow(context).first().subtitleOffsetMs
    val result = SubtitleRepository().resolveSubtitle(tmdbId, isTv, season, episode, getDefaultLanguageName(languagePreference), offsetMs)
    // Any result other than Available gives null, and the item plays without a subtitle.
    return (result as? SubtitleResult.Available)?.url
}

private fun cleanHdMediaItem(stream: CapturedMediaStream, subtitleUrl: String?): MediaItem {
    val builder = MediaItem.Builder().setUri(stubUrl(stream.url))
    // The mime type is set only when the stream reports one; otherwise the player works it out.
    stream.mimeType?.let { builder.setMimeType(it) }
    if (subtitleUrl != null) {
        // A single WebVTT track with the default flag, so it is selected without the user choosing
        // it.
        builder.setSubtitleConfigurations(listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(stubUrl(subtitleUrl)))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
        ))
    }
    return builder.build()
}
