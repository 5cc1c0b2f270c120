/*
 * Renders one clip as a full-screen page: the active page shows either a Media3 PlayerView
 * attached to the shared Player or a WebView for embed-style URLs, with a loading skeleton, a
 * buffering bar, a double-tap seek overlay and a toggleable layer of actions, metadata and a
 * progress bar. All playback state is local Compose state, fed by a Player listener and a 250 ms
 * position poll, and every player-driven update is gated on isActive so inactive pages ignore the
 * shared player. Flags set from the action buttons open the ad-gated download flow or the folder
 * picker before the watchlist toggle.
 */
package com.lanrelin.plus.ui.clips.components

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.lanrelin.plus.R
import com.lanrelin.plus.data.BackgroundStreamResolver
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.TmdbTvDetails
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.fetchTmdbTvDetails
import com.lanrelin.plus.domain.model.Clip
import com.lanrelin.plus.ui.components.NewSeasonBadge
import com.lanrelin.plus.ui.components.SaveToFolderDialog
import com.lanrelin.plus.ui.components.Top10Badge
import com.lanrelin.plus.ui.components.isNewContent
import com.lanrelin.plus.ui.screens.DirectAdDownloadModal
import kotlinx.coroutines.delay

@Composable
fun ClipPage(
    clip: Clip,
    isActive: Boolean,
    player: Player,
    soundEnabled: Boolean,
    isSaved: Boolean,
    uiVisible: Boolean,
    onToggleUi: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleWatchlist: () -> Unit,
    onShare: () -> Unit,
    onOpenDetails: () -> Unit,
    onGenreClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    isInTop10: Boolean = false,
    firstFrameRendered: Boolean = false,
    onPlayerViewBound: (String) -> Unit = {},
    onPlayerViewReleased: (String) -> Unit = {}
) {
    // Playback mirrors below are written only by the listener, the initial sync and the polling
    // loop, and only while the page is active, so an inactive page keeps stale values until it
    // becomes active again.
    var isBuffering by remember { mutableStateOf(false) }
    var isReady by remember { mutableStateOf(false) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var currentPositionMs by remember { mutableLongStateOf(0L) }
    var isPlayingState by remember { mutableStateOf(false) }
    // Holds which seek icon to show; any value other than NONE makes the overlay visible until the
    // timer near the overlay resets it.
    var showSeekOverlay by remember { mutableStateOf(SeekType.NONE) }
    // Hides the skeleton once true; set by onRenderedFirstFrame, by the initial sync when the
    // player is already playing or ready, by a 150 ms fallback, or by a WebView page load.
    var isFirstFrameRendered by remember { mutableStateOf(false) }
    // These two flags open the download flow and the folder picker; each is cleared by its own
    // completion or dismiss path.
    var showClipDownloadAdModal by remember { mutableStateOf(false) }
    var showSaveToFolderDialog by remember { mutableStateOf(false) }

    val primaryColor = MaterialTheme.colorScheme.primary

    // Keyed on mediaId so a different clip starts again from null instead of showing the previous
    // clip's details while the new fetch runs.
    var tvDetails by remember(clip.mediaId) { mutableStateOf<TmdbTvDetails?>(null) }
    // Fetches details only for TV clips; for other clips tvDetails stays null and the fallbacks
    // below use clip fields alone.
    LaunchedEffect(clip.mediaId, clip.isTv) {
        if (clip.isTv) {
            tvDetails = fetchTmdbTvDetails(clip.mediaId)
        }
    }

    // Prefers the fetched season count and falls back to the clip's own; zero counts as missing on
    // both sides. Example: fetched 0 and clip 3 gives 3, fetched 5 gives 5, and both null or 0
    // gives null, which hides the count label.
    val exactSeasonsCount = remember(tvDetails, clip.seasonsCount) {
        tvDetails?.numberOfSeasons?.takeIf { it > 0 } ?: clip.seasonsCount?.takeIf { it > 0 }
    }

    // A non-TV clip never gets the badge. A custom badge text containing "New Season" (any case)
    // wins before any fetched data; otherwise, with details loaded, the last air date or any
    // season air date passed to isNewContent with 6 decides it, and with no details the result is
    // false.
    val hasNewSeason = remember(tvDetails, clip.isNewSeason, clip.customBadgeText) {
        if (!clip.isTv) return@remember false
        if (clip.customBadgeText?.contains("New Season", ignoreCase = true) == true) return@remember true
        if (tvDetails != null) {
            if (isNewContent(tvDetails?.lastAirDate, 6)) return@remember true
            return@remember tvDetails!!.seasonsAirDates.any { isNewContent(it, 6) }
        }
        false
    }

    // Clears the first-frame flag when the page leaves the active state, so reactivating it shows
    // the skeleton again until a frame or ready state is seen.
    LaunchedEffect(isActive) {
        if (!isActive) {
            isFirstFrameRendered = false
        }
    }

    // Re-created whenever the player or isActive changes, so the isActive captured by the listener
    // always matches the current value; onDispose removes the listener before a new one is
    // attached.
    DisposableEffect(player, isActive) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (!isActive) return
                isBuffering = playbackState == Player.STATE_BUFFERING
                isReady = playbackState == Player.STATE_READY
                if (playbackState == Player.STATE_READY) {
                    // Player.duration can be unset (a negative constant) before the media is
                    // known, so it is clamped to 0, which the progress bar receives as the total.
                    durationMs = player.duration.coerceAtLeast(0L)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isActive) return
                isPlayingState = isPlaying
            }

            override fun onRenderedFirstFrame() {
                if (!isActive) return
                isFirstFrameRendered = true
            }
        }
        // The listener only reports changes after it is added, so the current state is copied in
        // right away; without this a page that becomes active on an already playing player would
        // keep showing the skeleton.
        if (isActive) {
            player.addListener(listener)
            isBuffering = player.playbackState == Player.STATE_BUFFERING
            isReady = player.playbackState == Player.STATE_READY
            isPlayingState = player.isPlaying
            if (player.isPlaying || player.playbackState == Player.STATE_READY) {
                isFirstFrameRendered = true
            }
            durationMs = player.duration.coerceAtLeast(0L)
        }
        onDispose { player.removeListener(listener) }
    }

    // Fallback for when onRenderedFirstFrame does not arrive: 150 ms after the page is active and
    // playing or ready, the skeleton is dropped anyway. A change in any key cancels a pending
    // delay.
    LaunchedEffect(isActive, isPlayingState, isReady) {
        if (isActive && (isPlayingState || isReady)) {
            delay(150L)
            isFirstFrameRendered = true
        }
    }

    // Polls the position every 250 ms while active; the loop only ends when the effect is
    // cancelled, which happens when isActive or durationMs changes and the block relaunches.
    LaunchedEffect(isActive, durationMs) {
        if (isActive) {
            while (true) {
                currentPositionMs = player.currentPosition
                delay(250L)
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // A double tap on the right half seeks forward 10 s; on the left half it seeks
                // back 10 s, clamped at 0. Example: at 4,000 ms a left double tap gives -6,000,
                // clamped to 0. A single tap only toggles the overlay.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        if (offset.x > size.width / 2) {
                            player.seekTo(player.currentPosition + 10000L)
                            showSeekOverlay = SeekType.FORWARD
                        } else {
                            player.seekTo((player.currentPosition - 10000L).coerceAtLeast(0L))
                            showSeekOverlay = SeekType.BACKWARD
                        }
                    },
                    onTap = { onToggleUi() }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Only the active page mounts a video surface, so at most one PlayerView per page holds
        // the shared player; inactive pages show just the black background and overlays.
        if (isActive) {
            // Case-insensitive substring checks on the URL; any match routes the clip to a WebView
            // instead of the Player.
            val isEmbed = remember(clip.videoUrl) {
                clip.videoUrl.contains("embed", ignoreCase = true) ||
                        clip.videoUrl.contains("youtube.com", ignoreCase = true) ||
                        clip.videoUrl.contains("vimeo.com", ignoreCase = true)
            }

            if (isEmbed) {
                // The WebView loads the URL once in its factory and plays inside the page, so none
                // of the Player state above applies to it; a finished page load is the only signal
                // that hides the skeleton.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Allows the embedded page to start media without a tap.
                                mediaPlaybackRequiresUserGesture = false
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    isFirstFrameRendered = true
                                }
                            }
                            loadUrl(clip.videoUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { webView ->
                        webView.destroy()
                    }
                )
            } else {
                // Normalized once per ratio string so the lookups below match regardless of case
                // or surrounding spaces.
                val cleanRatio = remember(clip.aspectRatio) {
                    clip.aspectRatio.lowercase().trim()
                }

                // Video's display ratio from the player, used only when the clip's ratio name is
                // not recognized. Pixel aspect is applied: 1440x1080 with a pixel ratio of 1.333
                // gives 1440 × 1.333 / 1080 ≈ 1.78. Zero sizes are skipped, so the value stays
                // null until a real size arrives.
                var videoAspectRatio by remember { mutableStateOf<Float?>(null) }
                DisposableEffect(player) {
                    val ratioListener = object : Player.Listener {
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            if (videoSize.width > 0 && videoSize.height > 0) {
                                videoAspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                            }
                        }
                    }
                    player.addListener(ratioListener)
                    onDispose { player.removeListener(ratioListener) }
                }

                // Known ratio names map to fixed values; anything else falls back to the player's reported size
                val targetAspectRatio = remember(cleanRatio, videoAspectRatio) {
                    // Example: "auto" or "zoom" is not matched, so the player's measured ratio is
                    // used, or null if no size has been reported yet.
                    when (cleanRatio) {
                        "9:16", "9/16", "tall", "vertical" -> 9f / 16f
                        "16:9", "16/9", "widescreen", "landscape" -> 16f / 9f
                        "4:3", "4/3", "standard" -> 4f / 3f
                        "4:5", "4/5", "portrait" -> 4f / 5f
                        "1:1", "square" -> 1f
                        "ratiofive" -> 9f / 16f
                        "ratiofour" -> 4f / 5f
                        "ratioone" -> 16f / 9f
                        "ratiotwo" -> 4f / 3f
                        "ratiothree" -> 1f
                        else -> videoAspectRatio
                    }
                }

                // Portrait here also covers "zoom", "fill" and "cover", which have no fixed ratio
                // above; portrait pages fill the full height and crop instead of sizing the view
                // to a ratio.
                val isPortrait = cleanRatio in listOf("9:16", "9/16", "ratiofive", "tall", "vertical", "zoom", "fill", "cover")

                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    AndroidView(
                        factory = { context ->
                            val playerView = LayoutInflater.from(context)
                                .inflate(R.layout.clip_player_view, null, false) as PlayerView
                            playerView.apply {
                                setBackgroundColor(android.graphics.Color.BLACK)
                                setShutterBackgroundColor(android.graphics.Color.BLACK)
                                // Keeps the last frame on screen when the player is reset, and
                                // with the black shutter avoids a flash between clips.
                                setKeepContentOnPlayerReset(true)
                                // Buffering and controls come from this composable's own skeleton,
                                // progress bar and overlay, so the view's built-in ones are turned
                                // off.
                                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                                useController = false
                                // Portrait ratios use ZOOM, which crops the video to fill the
                                // view; every other ratio uses FIT, which letterboxes. The same
                                // rule is reapplied in update so a change of ratio takes effect on
                                // the existing view.
                                val appliedResizeMode = if (cleanRatio != "auto" && isPortrait) {
                                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                } else {
                                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                                }
                                resizeMode = appliedResizeMode
                                // Refers to the composable's Player parameter, not the view's
                                // field, because of the explicit this.
                                this.player = player
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black)
                            .then(
                                if (targetAspectRatio != null && (!isPortrait)) {
                                    // A known non-portrait ratio sizes the view to full width at
                                    // that ratio, centered by the parent. Example: "16:9" gives a
                                    // 1.78 box with black bars above and below; otherwise the view
                                    // fills the height.
                                    Modifier.aspectRatio(targetAspectRatio)
                                } else {
                                    Modifier.fillMaxHeight()
                                }
                            ),
                        onRelease = {
                            it.player = null
                            onPlayerViewReleased(clip.mediaId)
                        },
                        update = { playerView ->
                            if (playerView.player != player) {
                                // The player is shared with other pages, so it is reattached
                                // whenever another view has taken it; onPlayerViewBound runs on
                                // every update pass, not just the first.
                                playerView.player = player
                            }
                            val expectedResizeMode = if (cleanRatio != "auto" && isPortrait) {
                                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            } else AspectRatioFrameLayout.RESIZE_MODE_FIT
                            playerView.resizeMode = expectedResizeMode
                            onPlayerViewBound(clip.mediaId)
                        }
                    )
                }
            }
        }

        // Skeleton shows only while the page is active, no frame has been seen, nothing is
        // playing, and the player is not ready or is buffering. Example: a player in READY but not
        // yet playing hides it, while one in IDLE or BUFFERING shows it.
        if (isActive && !isFirstFrameRendered && !isPlayingState && (!isReady || isBuffering)) {
            val shimmerAlpha by rememberInfiniteTransition(label = "skeletonShimmer")
                .animateFloat(
                    initialValue = 0.45f,
                    targetValue = 0.9f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(800, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "shimmerAlpha"
                )

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (!clip.posterUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = clip.posterUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().alpha(shimmerAlpha),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Without a poster, a dark fill pulses with the same alpha so the page still
                    // shows activity.
                    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF181822).copy(alpha = shimmerAlpha)))
                }
                // Dims the poster so the spinner stays readable.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                CircularProgressIndicator(
                    modifier = Modifier.size(42.dp),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 3.dp
                )
            }
        }

        // Unlike the skeleton, this bar also shows during mid-playback buffering after the first
        // frame has rendered.
        AnimatedVisibility(
            visible = isActive && (isBuffering || (!isFirstFrameRendered && !isPlayingState)),
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(animationSpec = tween(150), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(200), targetAlpha = 0f)
        ) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Color.White
            )
        }

        AnimatedVisibility(
            visible = showSeekOverlay != SeekType.NONE,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                // FORWARD shows the forward icon; any other value, including NONE during the
                // fade-out, shows the replay icon.
                val seekIcon = if (showSeekOverlay == SeekType.FORWARD) Icons.Filled.Forward10
                else Icons.Filled.Replay10
                Icon(
                    imageVector = seekIcon,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White
                )
            }
            // Keying on the captured value restarts the 500 ms timer when the direction changes; a
            // second double tap in the same direction leaves the key unchanged, so the running
            // timer is kept.
            val type = showSeekOverlay
            LaunchedEffect(type) {
                delay(500L)
                showSeekOverlay = SeekType.NONE
            }
        }

        // Everything below is drawn only while uiVisible, which the parent owns and flips through
        // onToggleUi on a single tap.
        AnimatedVisibility(
            visible = uiVisible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .align(Alignment.TopCenter)
                        .background(Brush.verticalGradient(colors = listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)))
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))))
                )

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only the digits of the rating are shown with a plus sign. Example: "PG-13"
                    // shows "13+", while a rating with no digits shows nothing.
                    clip.ageRating?.let { rating ->
                        val digits = rating.filter { it.isDigit() }
                        if (digits.isNotEmpty()) {
                            Text(text = "$digits+", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    ClipActionButton(icon = if (soundEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff, onClick = onToggleSound)
                    // Adding opens the folder picker only when no default folder is set and custom
                    // folders exist; otherwise, and always when removing, it toggles the watchlist
                    // directly.
                    ClipActionButton(
                        icon = if (isSaved) Icons.Filled.Check else Icons.Filled.Add,
                        tint = if (isSaved) primaryColor else Color.White,
                        onClick = {
                            if (!isSaved && UserDataStore.defaultFolder == null && UserDataStore.customFolders.isNotEmpty()) {
                                showSaveToFolderDialog = true
                            } else {
                                onToggleWatchlist()
                            }
                        }
                    )
                    // Only sets a flag; the flow at the end of this composable decides whether an
                    // ad runs before the download.
                    ClipActionButton(
                        icon = painterResource(id = R.drawable.ic_cb_download),
                        onClick = { showClipDownloadAdModal = true }
                    )
                    ClipActionButton(
                        icon = painterResource(id = R.drawable.ic_cb_repost),
                        onClick = onShare
                    )
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box {
                            AsyncImage(model = clip.posterUrl, contentDescription = null, modifier = Modifier.size(54.dp).clip(CircleShape).border(2.dp, primaryColor, CircleShape).clickable(onClick = onOpenDetails), contentScale = ContentScale.Crop)
                            if (isInTop10) {
                                Top10Badge(modifier = Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-4).dp))
                            }
                        }

                        if (hasNewSeason) {
                            Spacer(modifier = Modifier.height(4.dp))
                            NewSeasonBadge()
                        }

                        // The unit depends on mediaType: "short_drama" counts Episodes, everything
                        // else counts Seasons, singular for exactly 1, and LanguageManager
                        // translates the word.
                        if (exactSeasonsCount != null && exactSeasonsCount > 0) {
                            Spacer(modifier = Modifier.height(2.dp))
                            val unitTxt = if (clip.mediaType == "short_drama") LanguageManager.tr(if (exactSeasonsCount == 1) "Episode" else "Episodes") else LanguageManager.tr(if (exactSeasonsCount == 1) "Season" else "Seasons")
                            Text(
                                text = "$exactSeasonsCount $unitTxt",
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Column(modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    ClipBottomOverlay(clip = clip, onTitleClick = onOpenDetails, onGenreClick = onGenreClick)
                    // The position and total come from the poll and listener above, so the bar
                    // lags the player by up to 250 ms. Play and pause read player.isPlaying at tap
                    // time rather than the mirrored state.
                    ClipProgressBar(
                        currentMs = currentPositionMs,
                        totalMs = durationMs,
                        isPlaying = isPlayingState,
                        onSeek = { player.seekTo(it) },
                        onTogglePlay = {
                            if (player.isPlaying) player.pause() else player.play()
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        // Premium comes from either FeatureGate's flow or UserDataStore; a premium user skips the
        // ad.
        if (showClipDownloadAdModal) {
            val context = LocalContext.current
            val isPremium by FeatureGate.isPremium.collectAsStateWithLifecycle()
            val maxDownloads by FeatureGate.maxDownloads.collectAsStateWithLifecycle()
            val showAd = !isPremium && !UserDataStore.hasPremiumAccess
            // Remembered so recompositions keep the same ad while the modal is open; when
            // getRandomAdUrl returns null, a fixed URL is used instead.
            val adUrl = remember { FeatureGate.getRandomAdUrl() ?: "https://ads.clips-app.example/s/ads.php" }

            // With an ad, the download starts only from onAdCompleted; dismissing closes the modal
            // with no download. Both paths use the id "clip_" plus the mediaId.
            if (showAd && adUrl != null) {
                DirectAdDownloadModal(
                    adUrl = adUrl,
                    onAdCompleted = {
                        showClipDownloadAdModal = false
                        BackgroundStreamResolver.resolveAndDownloadMovie(
                            context,
                            "clip_${clip.mediaId}",
                            clip.mediaId.toString(),
                            clip.title,
                            clip.posterUrl,
                            clip.videoUrl
                        )
                    },
                    onDismiss = { showClipDownloadAdModal = false }
                )
            } else {
                // No ad to show: start the download right away
                LaunchedEffect(Unit) {
                    // Clearing the flag first removes this branch on the next recomposition, so
                    // the effect starts the download once per tap of the button.
                    showClipDownloadAdModal = false
                    BackgroundStreamResolver.resolveAndDownloadMovie(
                        context,
                        "clip_${clip.mediaId}",
                        clip.mediaId.toString(),
                        clip.title,
                        clip.posterUrl,
                        clip.videoUrl
                    )
                }
            }
        }

        // The chosen folder is written under both a "movie_" and a "tv_" key for the mediaId,
        // saveSettings is called, and only then is the watchlist toggled and the dialog closed;
        // dismissing changes nothing.
        if (showSaveToFolderDialog) {
            SaveToFolderDialog(
                mediaTitle = clip.title,
                onFolderSelected = { folder ->
                    UserDataStore.folderAssignments["movie_${clip.mediaId}"] = folder
                    UserDataStore.folderAssignments["tv_${clip.mediaId}"] = folder
                    UserDataStore.saveSettings()
                    onToggleWatchlist()
                    showSaveToFolderDialog = false
                },
                onDismiss = { showSaveToFolderDialog = false }
            )
        }
    }
}
