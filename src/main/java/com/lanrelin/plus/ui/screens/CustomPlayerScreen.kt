/*
 * Plays one title from a list of user-supplied sources, picking per source between a native Media3
 * ExoPlayer under a custom overlay and a WebView that loads an embed page. The selected source
 * index drives everything: its URL and stream type choose the path, and a new URL either builds a
 * new player through the `remember` keys or makes the WebView reload in its `update` block. Player
 * state is copied into Compose state by a listener and a 500 ms polling loop, and the last polled
 * position is reported when the player goes away. In the WebView path, the page's fullscreen video
 * is placed on the activity's decor view and tracked through `isFullScreen` and `hideCustomView`,
 * which the back handler reads; the first media request the page makes is recorded as a captured
 * stream.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.lanrelin.plus.data.CapturedMediaStream
import com.lanrelin.plus.data.CustomSource
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.FastCleanVideoPlayerOverlay
import com.lanrelin.plus.util.ALL_SUPPORTED_SUBTITLE_LANGUAGES
import com.lanrelin.plus.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When `tvSeason` and `tvEpisode` are both given, the content counts as a show even if
 * `movie.isTv` is false. The `pipEvents` default is an empty flow, so its collector finishes at
 * once.
 */
@Composable
fun CustomPlayerScreen(
    movie: TmdbMovie,
    customSources: List<CustomSource>,
    tvSeason: Int? = null,
    tvEpisode: Int? = null,
    onBack: () -> Unit,
    onPlaybackPositionUpdate: (timeMs: Long, season: Int?, episode: Int?) -> Unit = { _, _, _ -> },
    pipEvents: Flow<MainViewModel.UiEvent> = emptyFlow(),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; every orientation and window call below goes
    // through `?.`, so those calls are then skipped.
    val activity = remember(context) { context as? Activity }

    // Only the WebChromeClient sets these two, and it sets them together. `hideCustomView` holds a
    // lambda that calls `onHideCustomView`, so code outside the client can leave fullscreen.
    var isFullScreen by remember { mutableStateOf(false) }
    var hideCustomView by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Back leaves fullscreen first, otherwise closes the player
    BackHandler {
        // While fullscreen, Back only closes the page's fullscreen view and keeps the screen open;
        // a second Back then reaches the `else` branch.
        if (isFullScreen) {
            hideCustomView?.invoke()
        } else {
            // Ensure activity returns to portrait before popping back stack
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onBack()
        }
    }

    // Example: `movie.isTv` false with season 1 and episode 3 makes this true, and the overlay
    // label becomes "S1 E3".
    val isTvShow = movie.isTv || (tvSeason != null && tvEpisode != null)

    // Multi-source management
    var currentSourceIndex by remember { mutableIntStateOf(0) }
    var showSourceDialog by remember { mutableStateOf(false) }

    // If the index is past the end of the list, the first source is used. With an empty list the
    // source is null and the URL is empty, so `isDirectStream` is false and the WebView branch
    // runs with a blank URL.
    val currentSource = customSources.getOrNull(currentSourceIndex) ?: customSources.firstOrNull()
    val rawCurrentUrl = currentSource?.url ?: ""
    // Lowercased so that, for example, "HLS" still matches "hls" in the type list below.
    val currentStreamType = currentSource?.streamType?.lowercase() ?: ""

    val isDirectMp4 = rawCurrentUrl.lowercase().contains(".mp4") ||
                      rawCurrentUrl.lowercase().contains(".m3u8") ||
                      rawCurrentUrl.lowercase().contains(".m4v")
    // Either a known stream type or a media extension in the URL sends the source to ExoPlayer;
    // everything else falls back to the WebView.
    val isDirectStream = currentStreamType in listOf("mp4", "m3u8", "hls", "dash") || isDirectMp4

    // --- Native ExoPlayer for Direct Links ---
    var nativePositionMs by remember { mutableLongStateOf(0L) }
    // Zero until the listener sees STATE_READY. The buffering check below depends on that zero.
    var nativeDurationMs by remember { mutableLongStateOf(0L) }
    var nativeIsPlaying by remember { mutableStateOf(false) }
    var nativeIsMuted by remember { mutableStateOf(false) }
    // Flipped only by the overlay's lock toggle and passed back to it.
    var nativeIsLocked by remember { mutableStateOf(false) }
    var nativeSelectedQuality by remember { mutableStateOf("1080p") }
    var nativeAspectMode by remember { mutableStateOf("Fit") }
    // Applied to the player through `PlaybackParameters` in `onSpeedChange`; it is not reset when
    // a new player is built.
    var nativeSpeed by remember { mutableFloatStateOf(1.0f) }
    var subtitleFontSize by remember { mutableFloatStateOf(18f) }
    var subtitleColor by remember { mutableIntStateOf(android.graphics.Color.WHITE) }
    var subtitleBgColor by remember { mutableIntStateOf(android.graphics.Color.TRANSPARENT) }
    // These subtitle style values are held here as state.
    var subtitleOffsetMs by remember { mutableLongStateOf(0L) }
    val coroutineScope = rememberCoroutineScope()

    // Set by the local subtitle import; the effect keyed on it attaches the file to whatever
    // player is current.
    var localSubtitleConfig by remember { mutableStateOf<MediaItem.SubtitleConfiguration?>(null) }
    var nativeSelectedSubtitle by remember { mutableStateOf<String?>(null) }

    // Keyed on the URL and the direct flag, so picking another source builds a fresh player. The
    // old instance is left to the disposable effect keyed on `nativeExoPlayer`. A non-direct or
    // blank URL yields null.
    val nativeExoPlayer = remember(rawCurrentUrl, isDirectStream) {
        if (isDirectStream && rawCurrentUrl.isNotBlank()) {
            // The browser-like user agent goes with every HTTP request. Cross-protocol redirects
            // are allowed so that a redirect from http to https, or the reverse, is followed; the
            // default HTTP factory refuses those.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
            
            // `DefaultDataSource` sends http(s) URIs to the HTTP factory above and handles other
            // schemes such as file or content itself.
            val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .build().apply {
                    // The URL goes through `stubUrl` before it becomes the media item.
                    setMediaItem(MediaItem.fromUri(com.lanrelin.plus.data.stubUrl(rawCurrentUrl)))
                    prepare()
                    // Playback starts as soon as enough is buffered, with no user action.
                    playWhenReady = true
                    
                    addListener(object : Player.Listener {
                        // `isPlaying` here is the player's property, since the code sits inside
                        // `apply`. Duration is read only on STATE_READY because it is negative
                        // (unset) before then; `coerceAtLeast(0)` guards any leftover negative
                        // value.
                        override fun onPlaybackStateChanged(state: Int) {
                            nativeIsPlaying = isPlaying
                            if (state == Player.STATE_READY) {
                                nativeDurationMs = duration.coerceAtLeast(0L)
                            }
                        }
                        // This parameter shadows the player's own `isPlaying`, so the state
                        // receives the value from the callback.
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            nativeIsPlaying = isPlaying
                        }
                    })
                }
        } else null
    }

    // The PiP window's buttons reach this player as events: it is not the view model's active player.
    val activePlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    // Collection suspends for as long as the composable lives and restarts if a different flow is
    // passed. `activePlayer` is handed over as a MutableState so the handler sees whichever player
    // is current, or null in the WebView path.
    LaunchedEffect(pipEvents) { pipEvents.collect { handlePipUiEvent(it, activePlayer) } }

    // --- System UI & Screen Orientation Setup ---
    // Keeps the device awake while watching. Runs on each key change as well as on leaving the
    // screen, so each replaced player is released exactly once; the screen may then sleep again and
    // portrait is restored, whatever orientation was in use before the player opened.
    DisposableEffect(activity, nativeExoPlayer) {
        // Adding the flag again on each key change is harmless, since flags are a bit set.
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Null in the WebView path, so PiP events then have no player to act on.
        activePlayer.value = nativeExoPlayer
        PlayerActivityDisposable(nativeExoPlayer, activity)
    }
    // The player has no position callback, so its position is read twice a second; when the player
    // goes (leaving, or another source), the last position read is reported, as the main player saves
    // more than a second of playback.
    LaunchedEffect(nativeExoPlayer) {
        // The loop ends when `nativeExoPlayer` changes or the screen leaves composition; with no
        // player it returns at once.
        val player = nativeExoPlayer ?: return@LaunchedEffect
        while (true) {
            // Runs on the composition's main-thread dispatcher, so reading the player here stays
            // on its application thread.
            nativePositionMs = player.currentPosition
            delay(500L)
        }
    }
    DisposableEffect(nativeExoPlayer) {
        // Runs on a player change or on leaving. `nativePositionMs` is read through state at
        // dispose time, so it gives the last polled or seeked value. Only positions over 1000 ms
        // are reported. Example: switching servers at 45.2 s reports about 45000 with the current
        // season and episode.
        onDispose { if (nativeExoPlayer != null && nativePositionMs > 1000) onPlaybackPositionUpdate(nativePositionMs, tvSeason, tvEpisode) }
    }
    // An imported subtitle is attached to the playing item, at the same position.
    LaunchedEffect(nativeExoPlayer, localSubtitleConfig) {
        // Also runs when a new player replaces the old one, so an imported subtitle carries over
        // to the next direct source.
        val player = nativeExoPlayer ?: return@LaunchedEffect
        val config = localSubtitleConfig ?: return@LaunchedEffect
        val item = player.currentMediaItem ?: return@LaunchedEffect
        // The current item is rebuilt with only this one subtitle configuration and set again at
        // the current position. `prepare()` is needed, because the replaced item would not load
        // without it.
        player.setMediaItem(item.buildUpon().setSubtitleConfigurations(listOf(config)).build(), player.currentPosition)
        player.prepare()
    }

    // WebView references for fallback iframe embedders
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // The URL the WebView last loaded, so `update` reloads only when the source really changed.
    var loadedUrl by remember { mutableStateOf<String?>(null) }
    // Keyed on the URL, so the loading screen comes back for each newly selected source.
    var isLoading by remember(rawCurrentUrl) { mutableStateOf(true) }

    // Stream capture state (for iframe hosts)
    var capturedMediaStream by remember(movie.tmdbID, tvSeason, tvEpisode) { mutableStateOf<CapturedMediaStream?>(null) }
    // `shouldInterceptRequest` runs off the main thread and can run for many requests at once.
    // `compareAndSet` lets exactly one matching request claim the capture.
    val streamCaptureClaimed = remember(movie.tmdbID, tvSeason, tvEpisode) { AtomicBoolean(false) }

    val displayTitle = movie.displayTitle

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // --- Render Media Player ---
        if (isDirectStream) {
            // A direct stream type with a blank URL leaves the player null; only the top bar is
            // drawn then.
            if (nativeExoPlayer != null) {
                // Native ExoPlayer path
                val episodeLabel = if (isTvShow) "S$tvSeason E$tvEpisode" else null
                
                // Snapshots of the state for this composition; the poll loop changes
                // `nativePositionMs` every 500 ms, which recomposes this block.
                val curPos = nativePositionMs
                val curDur = nativeDurationMs
                // Read straight from the player, not from state, so it refreshes only when
                // something else triggers recomposition, such as the position poll.
                val bufferedPos = nativeExoPlayer.bufferedPosition
                // Example: playing while the duration is still 0 (before STATE_READY) shows the
                // overlay's loading state. Once the duration is known, this stays false.
                val isBuffering = curDur == 0L && nativeIsPlaying

                // Quality labels offered by the overlay
                val availableQualities = listOf("Auto", "1080p", "720p", "480p")

                // `factory` builds the PlayerView once; `update` reassigns the player on each
                // recomposition, so a player built for a newly selected direct source is attached
                // to the same view.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = nativeExoPlayer
                            // Media3's built-in controls are off, so the overlay below is the only
                            // control surface.
                            useController = false // We use our custom overlay instead
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(android.graphics.Color.BLACK)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { playerView ->
                        playerView.player = nativeExoPlayer
                    }
                )

                // Most callbacks act on the player at once. Speed sets `PlaybackParameters`. Mute
                // flips the state first, then sets volume 0 or 1 from the new value. Play/pause
                // reads the player's own `isPlaying`. Seek writes `nativePositionMs` before
                // `seekTo`, so the bar jumps without waiting for the next poll. A local subtitle's
                // MIME type comes from the extension of `uri.path`: "/x/subs.ASS" gives "ass" and
                // then "text/x-ssa", and no extension falls back to SubRip. A null path leaves the
                // lambda without a change. Setting `localSubtitleConfig` starts the attach effect
                // above.
                FastCleanVideoPlayerOverlay(
                    title = displayTitle,
                    subtitle = episodeLabel,
                    isPlaying = nativeIsPlaying,
                    isLoading = isBuffering,
                    currentPositionMs = curPos,
                    durationMs = curDur,
                    bufferedPositionMs = bufferedPos,
                    qualities = availableQualities,
                    selectedQuality = nativeSelectedQuality,
                    onQualitySelect = { nativeSelectedQuality = it },
                    subtitles = ALL_SUPPORTED_SUBTITLE_LANGUAGES,
                    selectedSubtitle = nativeSelectedSubtitle,
                    onSubtitleSelect = { nativeSelectedSubtitle = it },
                    onImportLocalSubtitle = { uri ->
                        val path = uri.path ?: return@FastCleanVideoPlayerOverlay
                        val extension = path.substringAfterLast(".", "").lowercase()
                        val mimeType = when (extension) {
                            "vtt" -> "text/vtt"
                            "srt" -> "application/x-subrip"
                            "ssa" -> "text/x-ssa"
                            "ass" -> "text/x-ssa"
                            else -> "application/x-subrip"
                        }
                        localSubtitleConfig = MediaItem.SubtitleConfiguration.Builder(uri)
                            .setMimeType(mimeType)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                            .setLabel("Local Subtitle")
                            .build()
                        nativeSelectedSubtitle = "Local Subtitle"
                    },
                    currentSpeed = nativeSpeed,
                    onSpeedChange = { speed ->
                        nativeSpeed = speed
                        nativeExoPlayer.playbackParameters = PlaybackParameters(speed)
                    },
                    aspectMode = nativeAspectMode,
                    onAspectModeChange = { nativeAspectMode = it },
                    isMuted = nativeIsMuted,
                    onToggleMute = {
                        nativeIsMuted = !nativeIsMuted
                        nativeExoPlayer.volume = if (nativeIsMuted) 0f else 1f
                    },
                    isLocked = nativeIsLocked,
                    onToggleLock = { nativeIsLocked = !nativeIsLocked },
                    currentSeason = tvSeason,
                    currentEpisode = tvEpisode,
                    isFullScreen = isFullScreen,
                    onPlayPause = {
                        if (nativeExoPlayer.isPlaying) nativeExoPlayer.pause() else nativeExoPlayer.play()
                    },
                    onSeek = { ms ->
                        nativePositionMs = ms
                        nativeExoPlayer.seekTo(ms)
                    },
                    onBack = onBack
                )
            }

        } else {
            // --- WebView Fallback for iframe embedders ---
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Keeps a reference to the created WebView in state.
                        webViewRef = this
                        overScrollMode = View.OVER_SCROLL_NEVER
                        setBackgroundColor(android.graphics.Color.BLACK)
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )

                        // Disallow Compose parent intercepts
                        setOnTouchListener { v, event ->
                            when (event.action) {
                                // While a finger is down or moving, the parent is asked not to
                                // take the gesture, so the page gets drags and swipes. The request
                                // is lifted on up or cancel.
                                MotionEvent.ACTION_DOWN,
                                MotionEvent.ACTION_MOVE -> {
                                    v.parent?.requestDisallowInterceptTouchEvent(true)
                                }
                                MotionEvent.ACTION_UP,
                                MotionEvent.ACTION_CANCEL -> {
                                    v.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                            }
                            // Returning false leaves the event unconsumed, so the WebView still
                            // handles it normally.
                            false
                        }

                        settings.apply {
                            // Embed players need JavaScript and DOM storage. Because no user
                            // gesture is required, the page's video may start on its own.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            mediaPlaybackRequiresUserGesture = false
                            loadWithOverviewMode = false
                            useWideViewPort = true
                            userAgentString = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
                            // Multiple windows are declared as supported, but scripts cannot open
                            // them on their own. The chrome client below does not override
                            // `onCreateWindow`, so requests for new windows are not fulfilled.
                            setSupportMultipleWindows(true)
                            javaScriptCanOpenWindowsAutomatically = false
                            builtInZoomControls = false
                            displayZoomControls = false
                            setSupportZoom(false)
                            // Lets http resources load inside https pages.
                            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        }

                        // Shows the page's fullscreen video view over the activity
                        webChromeClient = object : WebChromeClient() {
                            private var customView: View? = null
                            private var customViewCallback: CustomViewCallback? = null

                            // With no view, or a decor view that is not a FrameLayout, the page is
                            // told at once that the view is hidden, so it does not stay in a
                            // fullscreen state.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                val decorView = activity?.window?.decorView as? FrameLayout
                                if (view == null || decorView == null) {
                                    callback?.onCustomViewHidden()
                                    return
                                }
                                customView = view
                                customViewCallback = callback
                                // The video view is added full size to the decor view, above all
                                // Compose content, and the activity turns to landscape following
                                // the sensor.
                                decorView.addView(
                                    view,
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                    )
                                )
                                activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                isFullScreen = true
                                // Published so the BackHandler, which is outside this client, can
                                // call `onHideCustomView`.
                                hideCustomView = { onHideCustomView() }
                            }

                            // Undoes `onShowCustomView` in reverse and notifies the page through
                            // the callback. It always returns to portrait.
                            override fun onHideCustomView() {
                                val decorView = activity?.window?.decorView as? FrameLayout
                                customView?.let { decorView?.removeView(it) }
                                customView = null
                                customViewCallback?.onCustomViewHidden()
                                customViewCallback = null
                                activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                isFullScreen = false
                                hideCustomView = null
                            }
                        }
                        // Ends the loading screen and captures the first media stream the page requests
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Ends the loading overlay; the WebView calls this on the main
                                // thread.
                                isLoading = false
                            }

                            // Only watches requests: it always returns the default response, so
                            // the WebView loads everything as usual.
                            override fun shouldInterceptRequest(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): WebResourceResponse? {
                                val requestUrl = request?.url?.toString().orEmpty()
                                val lowerUrl = requestUrl.lowercase()
                                // The rule for a capture: not the embed page itself, the URL
                                // contains ".m3u8" or ".mp4", and no earlier request has claimed
                                // it. Example: the page fetching ".../master.m3u8?token=…" is
                                // captured along with its request headers and the page URL.
                                if (requestUrl != rawCurrentUrl &&
                                    (lowerUrl.contains(".m3u8") || lowerUrl.contains(".mp4")) &&
                                    streamCaptureClaimed.compareAndSet(false, true)
                                ) {
                                    capturedMediaStream = CapturedMediaStream(requestUrl, com.lanrelin.plus.data.LanreLinDownloadManager.inferMimeType(requestUrl), request?.requestHeaders ?: emptyMap(), rawCurrentUrl)
                                }
                                return super.shouldInterceptRequest(view, request)
                            }
                        }
                        // Recorded before loading, so the first `update` pass sees the same URL
                        // and does not load the page twice.
                        loadedUrl = rawCurrentUrl
                        loadUrl(rawCurrentUrl)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // Leaving the screen or switching to a direct source stops the page and its media.
                onRelease = { view ->
                    view.stopLoading()
                    view.destroy()
                },
                update = { view ->
                    if (loadedUrl != rawCurrentUrl) {
                        // A new source that still goes to the WebView is loaded into the existing
                        // view, not a new one. The loading screen is shown again until
                        // `onPageFinished`.
                        isLoading = true
                        loadedUrl = rawCurrentUrl
                        view.loadUrl(rawCurrentUrl)
                    }
                }
            )
            
            // Loading screen while the page loads
            if (isLoading) {
                // An opaque overlay above the WebView until the page reports it has finished.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color = MaterialTheme.colorScheme.primary,
                            strokeWidth = 3.dp
                        )
                        Text(
                            text = "Connecting to Server...",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        
        // --- Interactive Top Overlay (Server Chips & Back Navigation) ---
        if (!isFullScreen) {
            // Hidden in fullscreen, where the page's video view covers the activity anyway.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(12.dp)
                    .align(Alignment.TopStart),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back Button & Title
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Does the same as the BackHandler's non-fullscreen branch: portrait first,
                    // then `onBack`.
                    IconButton(
                        onClick = {
                            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            onBack()
                        },
                        modifier = Modifier
                            .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = displayTitle,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
                
                // Server Chip & Menu
                if (customSources.size > 1) {
                    // The server chip appears only when there is more than one source to choose
                    // from.
                    Box(contentAlignment = Alignment.TopStart) {
                        // The chevron turns from 0° to 180° while the menu is open and back when
                        // it closes.
                        val rotation by animateFloatAsState(
                            targetValue = if (showSourceDialog) 180f else 0f,
                            label = "custom_server_chevron"
                        )
                        Row(
                            modifier = Modifier
                                .background(Color.DarkGray.copy(alpha = 0.6f), CircleShape)
                                .clickable { showSourceDialog = !showSourceDialog }
                                .padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With no current source the label falls back to a 1-based name, so
                            // index 0 shows "Server 1".
                            Text(
                                text = currentSource?.label ?: "Server ${currentSourceIndex + 1}",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = "Select server",
                                modifier = Modifier.size(16.dp).rotate(rotation),
                                tint = Color.White
                            )
                        }
                        
                        DropdownMenu(
                            expanded = showSourceDialog,
                            onDismissRequest = { showSourceDialog = false }
                        ) {
                            // Picking an entry changes `currentSourceIndex`. The new URL then
                            // builds a new player or reloads the WebView. Picking the current
                            // entry only closes the menu.
                            customSources.forEachIndexed { index, source ->
                                DropdownMenuItem(
                                    text = { Text(text = source.label) },
                                    onClick = {
                                        currentSourceIndex = index
                                        showSourceDialog = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
