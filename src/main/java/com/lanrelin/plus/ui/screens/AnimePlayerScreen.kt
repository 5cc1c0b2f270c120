/*
 * Plays an anime episode or movie by loading an external player page into a WebView, with overlay
 * controls for going back, downloading and choosing a server. The selected source and URL
 * candidate index produce a remembered list of candidate URLs. The chosen candidate goes through
 * playbackUrlWithResume, and AndroidView's update block reloads the WebView only when that result
 * differs from the last URL loaded. A WebViewPlaybackBridge is registered for page script under
 * "lanrelinPlayback"; it receives the resume position and reports positions through
 * onPlaybackPositionUpdate. The WebView is created once by the factory, kept in state for
 * pull-to-refresh, and destroyed when the composable leaves composition.
 */
package com.lanrelin.plus.ui.screens

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrelin.plus.R
import com.lanrelin.plus.data.Announcement
import com.lanrelin.plus.data.CapturedMediaStream
import com.lanrelin.plus.data.DownloadStatus
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.ui.components.AnnouncementBanner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun animePlayerScreen(
    show: MegaPlayShow,
    episode: Int,
    streamUrl: String,
    resumePositionMs: Long,
    onPlaybackPositionUpdate: (Long) -> Unit,
    isDownloadQueued: Boolean,
    onDownload: (CapturedMediaStream) -> Unit,
    onSaveToDevice: (downloadId: String, forceOverwrite: Boolean) -> Unit = { _, _ -> },
    isSavedToDevice: Boolean = false,
    downloadStatus: DownloadStatus? = null,
    downloadId: String? = null,
    onBack: () -> Unit,
    announcements: List<Announcement> = emptyList(),
    onDismissAnnouncement: (Int) -> Unit = {},
    onFetchAnnouncements: (String) -> Unit = {},
    isMovie: Boolean = false,
    defaultServerIndex: Int = 0,
    isTv: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the composition's context is itself an Activity,
    // so the screen must be hosted directly by one; the result is remembered per context.
    val activity = remember(context) { context as Activity }
    val primary = MaterialTheme.colorScheme.primary
    // Set inside the AndroidView factory so that pull-to-refresh and the final dispose block can
    // reach the same instance.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Records the last URL passed to loadUrl, so the update block can tell a real URL change from
    // an ordinary recomposition.
    var loadedUrl by remember { mutableStateOf<String?>(null) }
    var isFullScreen by remember { mutableStateOf(false) }
    var exitFullscreen by remember { mutableStateOf<(() -> Unit)?>(null) }
    var sourceDialog by remember { mutableStateOf(false) }
    val sources = remember { getMovieTvPlayerSources() }
    // Clamps the starting server, so 5 with three sources gives 2 and -1 gives 0; coerceIn throws
    // if sources is empty, so at least one source is required. It is remembered once, so a later
    // defaultServerIndex does not move the selection.
    var sourceIndex by remember { mutableIntStateOf(defaultServerIndex.coerceIn(0, sources.lastIndex)) }
    val source = sources[sourceIndex]
    // Chooses which URL candidate of the current source is loaded; in this code it is only reset
    // to 0 when a server is picked.
    var urlCandidateIndex by remember { mutableStateOf(0) }
    // Rebuilt when the source, candidate index, episode or movie flag changes; an empty candidate
    // list falls back to the single movieUrl or tvUrl template.
    val candidates = remember(source, urlCandidateIndex, episode, isMovie) {
        if (isMovie) {
            // Movie templates take only the MAL id as a string.
            source.movieUrlCandidates.ifEmpty { listOf(source.movieUrl) }.map { it(show.animeMalID.toString()) }
        } else {
            // TV templates get the MAL id, the fixed value 1 and the episode number.
            source.tvUrlCandidates.ifEmpty { listOf(source.tvUrl) }.map { it(show.animeMalID.toString(), 1, episode) }
        }
    }
    // An index past the end yields an empty string instead of throwing.
    val rawUrl = candidates.getOrElse(urlCandidateIndex) { "" }
    // Keyed only on rawUrl and source.id, so a new resumePositionMs alone does not build a new URL
    // and does not reload the page.
    val url = remember(rawUrl, source.id) { playbackUrlWithResume(rawUrl, source.id, resumePositionMs) }
    
    // Keyed on show, episode and server, so changing any of them drops the captured stream; while
    // it is null the download branch does nothing.
    var capturedStream by remember(show.animeID, episode, sourceIndex) { mutableStateOf<CapturedMediaStream?>(null) }
    // Keyed the same way as capturedStream, and also reset to false by hand when a server is
    // picked.
    val streamCaptureClaimed = remember(show.animeID, episode, sourceIndex) { java.util.concurrent.atomic.AtomicBoolean(false) }
    // Set right after a download request so the check icon and toast appear before
    // isDownloadQueued updates.
    var downloadConfirmed by remember { mutableStateOf(false) }

    // Fetch player announcements on first composition
    LaunchedEffect(Unit) {
        // With the Unit key this runs once each time the screen enters composition, requesting
        // announcements for the "player" placement.
        onFetchAnnouncements("player")
    }

    // When it turns true this shows a toast, waits 5 s, then resets to false; that reset
    // relaunches the effect, which then does nothing. Leaving the screen cancels the wait.
    LaunchedEffect(downloadConfirmed) {
        if (downloadConfirmed) {
            Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
            delay(5000)
            downloadConfirmed = false
        }
    }

    // Stable bridge so it is only constructed once per episode and resume position.
    val bridge = remember(show.animeID, episode, resumePositionMs) { WebViewPlaybackBridge(
        resumePositionMs = resumePositionMs,
        onTimeUpdate = onPlaybackPositionUpdate
    ) }
    
    var isRefreshing by remember { mutableStateOf(false) }
    val pullRefreshState = rememberPullToRefreshState()
    val coroutineScope = rememberCoroutineScope()
    var showSaveAgainDialog by remember { mutableStateOf(false) }

    BackHandler {
        // Outside fullscreen, Back forces portrait before calling onBack, matching the top-bar
        // back button.
        if (isFullScreen) exitFullscreen?.invoke() else { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; onBack() }
    }

    DisposableEffect(activity) {
        // Keeps the display awake while the player is shown; the flag is cleared on dispose so
        // other screens can sleep again.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            coroutineScope.launch {
                // WebView.reload is asynchronous, so the indicator is cleared as soon as the
                // reload is requested, not when the page finishes.
                webView?.reload()
                isRefreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
        state = pullRefreshState
    ) {
        // The caller's modifier applies to this inner Box, not to the PullToRefreshBox.
        Box(modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // 16:9 video area unless in fullscreen.
            val videoModifier = if (isFullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f).align(Alignment.Center)
            // The factory runs once per AndroidView instance; later URL changes go through the
            // update block.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        webView = this
                        overScrollMode = View.OVER_SCROLL_NEVER
                        setBackgroundColor(android.graphics.Color.BLACK)
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        // JavaScript and DOM storage are turned on for the player page, and media
                        // may start without a user gesture.
                        settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.mediaPlaybackRequiresUserGesture = false
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36"
                        // Multiple windows are supported, but script cannot open them on its own,
                        // and the default WebChromeClient declines to create new windows.
                        settings.setSupportMultipleWindows(true)
                        settings.javaScriptCanOpenWindowsAutomatically = false
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false
                        settings.setSupportZoom(true)
                        // Mixed content is allowed, while file and content URL access stay off.
                        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.databaseEnabled = true
                        // On TV the WebView takes focus before any URL is loaded, so D-pad input
                        // reaches the page.
                        if (isTv) {
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                        }
                        
                        // Registered before loadUrl because an added interface only becomes
                        // visible to script from the next page load.
                        addJavascriptInterface(bridge, "lanrelinPlayback")
                        
                        // TV: make the WebView focusable before the URL is loaded.
                        if (isTv) {
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                        }

                        // Setting a WebViewClient, even an empty one, keeps navigations inside
                        // this WebView instead of handing them to an external browser.
                        webChromeClient = object : WebChromeClient() {}
                        webViewClient = object : WebViewClient() {}
                        // loadedUrl is recorded first, so the first update pass sees the same URL
                        // and does not load it a second time.
                        loadedUrl = url; loadUrl(url)
                    }
                }, update = { view ->
                    // Reload only when the URL changed.
                    if (url != loadedUrl) {
                        view.apply {
                            // On TV, focus is requested again before each new URL is loaded.
                            if (isTv) {
                                isFocusable = true
                                isFocusableInTouchMode = true
                                requestFocus()
                            }
                        }
                        // A new URL arrives when the server or candidate changes, or when the
                        // episode changes the candidate templates' output.
                        loadedUrl = url
                        view.loadUrl(url)
                    }
                }, modifier = videoModifier
            )

            // Overlays are hidden in fullscreen.
            if (!isFullScreen) {
                // Top bar: back, title, download and server picker
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp).align(Alignment.TopEnd),
                    Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This does the same thing as the BackHandler's non-fullscreen branch.
                    IconButton({ activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; onBack() }, Modifier.background(Color.Black.copy(alpha = 0.5f), CircleShape)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(show.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text("Episode $episode", color = primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

                    // Spacer pushes the right buttons to the end of the row
                    Spacer(Modifier.weight(1f))

                    // Download / Save button
                    val saveBtnEnabled = (capturedStream != null && !isDownloadQueued) || (downloadStatus == DownloadStatus.COMPLETED || isSavedToDevice)
                    // Enabled when a captured stream exists and is not yet queued, or when the
                    // download has completed or was saved to the device.
                    IconButton(
                        onClick = {
                            if (isSavedToDevice) {
                                // Saved-to-device takes precedence: tapping asks before
                                // overwriting instead of saving straight away.
                                showSaveAgainDialog = true
                            } else if (downloadStatus == DownloadStatus.COMPLETED && downloadId != null) {
                                // A completed download with a known id is saved without
                                // overwriting; if downloadId is null, the tap falls through to the
                                // capture branch.
                                onSaveToDevice(downloadId, false)
                            } else {
                                val stream = capturedStream
                                if (stream != null) {
                                    // Marking the download confirmed triggers the toast effect and
                                    // shows the check icon immediately.
                                    onDownload(stream)
                                    downloadConfirmed = true
                                }
                            }
                        },
                        modifier = Modifier.background(Color.DarkGray.copy(alpha = 0.6f), CircleShape),
                        enabled = saveBtnEnabled
                    ) {
                        // The icon follows the same precedence as onClick: saved, then completed,
                        // then queued or just confirmed, then the default download icon.
                        when {
                            isSavedToDevice -> Icon(
                                Icons.Filled.Check,
                                contentDescription = "Saved to device \u2014 tap to save again",
                                tint = MaterialTheme.colorScheme.tertiary
                            )
                            downloadStatus == DownloadStatus.COMPLETED -> Icon(
                                Icons.Filled.Download,
                                contentDescription = "Save to device",
                                tint = Color.White
                            )
                            // The check also shows during the 5 s after a tap, even before the
                            // caller reports the download as queued.
                            isDownloadQueued || downloadConfirmed -> Icon(
                                Icons.Filled.Check,
                                contentDescription = "Added to downloads",
                                tint = Color.White
                            )
                            else -> Icon(
                                painterResource(R.drawable.ic_cb_download),
                                contentDescription = if (capturedStream != null) "Download this episode" else "Start playback to enable download",
                                modifier = Modifier.size(24.dp),
                                tint = if (capturedStream != null) Color.White else Color.Gray
                            )
                        }
                    }

                    Spacer(Modifier.width(8.dp))

                    // Server / source picker
                    var sourcePickerOpen = sourceDialog
                    // Each expand request flips sourceDialog, and the menu closes again on dismiss
                    // or selection.
                    ExposedDropdownMenuBox(
                        expanded = sourcePickerOpen,
                        onExpandedChange = { sourceDialog = !sourceDialog }
                    ) {
                        Box(
                            Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                                .background(Color.DarkGray.copy(alpha = 0.6f), CircleShape)
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // Servers are shown 1-based, so index 0 appears as "Server 1".
                            Text(
                                "Server ${sourceIndex + 1}",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        ExposedDropdownMenu(
                            expanded = sourceDialog,
                            onDismissRequest = { sourceDialog = false }
                        ) {
                            // Changing sourceIndex also rekeys the remembered capture state; the
                            // manual resets clear it in the same click.
                            sources.forEachIndexed { index, _ ->
                                DropdownMenuItem(
                                    text = { Text("Server ${index + 1}") },
                                    onClick = {
                                        sourceIndex = index
                                        // Reset so new source starts with its first URL candidate
                                        urlCandidateIndex = 0
                                        // Reset capture state for new source
                                        capturedStream = null
                                        streamCaptureClaimed.set(false)
                                        sourceDialog = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Announcements (bottom)
                if (announcements.isNotEmpty()) {
                    // Only the first announcement is shown. Dismissing sends its id, and the next
                    // one appears only once the list passed in no longer starts with it.
                    val announcement = announcements.first()
                    Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp)) {
                        AnnouncementBanner(
                            announcement = announcement,
                            onDismiss = { onDismissAnnouncement(announcement.id) },
                            onOpenLink = { url ->
                                try {
                                    // Any failure to open the link, such as no app to handle it or
                                    // an unparseable URL, is silently ignored.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (_: Exception) { }
                            }
                        )
                    }
                }
            }
        }
    }

    // "Save again" overwrite confirmation
    if (showSaveAgainDialog) {
        // Drawn outside the PullToRefreshBox so it overlays the whole screen. Confirming saves
        // with forceOverwrite true, and nothing happens if downloadId is null.
        AlertDialog(
            onDismissRequest = { showSaveAgainDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showSaveAgainDialog = false
                    downloadId?.let { onSaveToDevice(it, true) }
                }) { Text("Save again") }
            },
            dismissButton = {
                TextButton(onClick = { showSaveAgainDialog = false }) { Text("Cancel") }
            },
            title = { Text("Save to device again?") },
            text = { Text("This episode is already saved to your device. Save it again?") }
        )
    }

    // The interface is removed before destroy, and the state is cleared so a later refresh cannot
    // touch a destroyed WebView.
    DisposableEffect(Unit) {
        onDispose {
            webView?.removeJavascriptInterface("lanrelinPlayback")
            webView?.destroy()
            webView = null
        }
    }
}
