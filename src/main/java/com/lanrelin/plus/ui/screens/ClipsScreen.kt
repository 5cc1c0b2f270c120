/*
 * Ties a ClipsViewModel to one ExoPlayer owned by this screen: the player is created once,
 * registered as the app's active player, and released when the screen leaves. Loading and error
 * states show a spinner or Retry. On success the clips become pager pages, and each change of
 * current page loads that clip into the player and preloads its neighbours. The rendered and bound
 * clip ids, the pause flag and the pager state are shared with the listeners and the reset helpers
 * that run when the genre filter changes.
 */
package com.lanrelin.plus.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.stubUrl
import com.lanrelin.plus.ui.clips.AutoPlayNextListener
import com.lanrelin.plus.ui.clips.ClipDisplayItem
import com.lanrelin.plus.ui.clips.ClipSortBy
import com.lanrelin.plus.ui.clips.ClipsPlaybackListener
import com.lanrelin.plus.ui.clips.ClipsPlayerFactory
import com.lanrelin.plus.ui.clips.ClipsUiState
import com.lanrelin.plus.ui.clips.ClipsViewModel
import com.lanrelin.plus.ui.clips.components.ClipPage
import com.lanrelin.plus.ui.clips.preloadNearbyClips
import com.lanrelin.plus.ui.clips.resetClips
import com.lanrelin.plus.ui.clips.resetClipsAllGenres
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import kotlinx.coroutines.launch

// The vertical clips feed: one shared player follows the page on show; a genre tapped under a clip
// filters the feed, and the sort menu orders it (or keeps movies or series only).
@Composable
fun ClipsScreen(viewModel: MainViewModel, screen: Screen.Clips) {
    val clipsViewModel: ClipsViewModel = viewModel()
    val state by clipsViewModel.uiState.collectAsState()
    val genre by clipsViewModel.genreFilter.collectAsState()
    val sortBy by clipsViewModel.sortBy.collectAsState()
    var sortMenu by remember { mutableStateOf(false) }
    // Starts from the stored sound preference until the flow emits its first value.
    val soundEnabled by clipsViewModel.soundEnabled.collectAsState(UserDataStore.soundEnabled)
    val watchlist by clipsViewModel.watchlistItems.collectAsState(emptyList())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once and kept across recompositions; the DisposableEffect below owns its release.
    val player = remember { ClipsPlayerFactory.create(context) }
    // These ids record the clip whose first frame was drawn and the clip bound to a player view.
    // Together with userPaused they go to the reset helpers, which receive them when the genre
    // changes.
    val renderedClipId = remember { mutableStateOf<String?>(null) }
    val boundClipId = remember { mutableStateOf<String?>(null) }
    val userPaused = remember { mutableStateOf(false) }
    var uiVisible by remember { mutableStateOf(true) }

    BackHandler { viewModel.goBack() }
    // Keyed on the player, so this runs once: the playback listener is attached and the player
    // becomes the app's active one. On leaving, the listener is removed, the active slot is
    // cleared, and the player is released.
    DisposableEffect(player) {
        val listener = ClipsPlaybackListener(player, renderedClipId, clipsViewModel)
        player.addListener(listener)
        viewModel.activeExoPlayer = player
        onDispose {
            player.removeListener(listener)
            // Cleared only if it still holds this player, so a player another screen has since
            // registered stays in place.
            if (viewModel.activeExoPlayer == player) viewModel.activeExoPlayer = null
            player.release()
        }
    }
    // Volume is either full or muted: 1 when sound is on, 0 when off.
    LaunchedEffect(soundEnabled) { player.volume = if (soundEnabled) 1f else 0f }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (val s = state) {
            ClipsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is ClipsUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(s.message, color = Color.White)
                TextButton(onClick = { clipsViewModel.retry() }) { Text("Retry") }
            }
            is ClipsUiState.Success -> {
                val items = s.clips.map { ClipDisplayItem.ClipContent(it) }
                // An unknown or missing initial id gives -1, raised to 0, so the feed then starts
                // at the first clip.
                val start = items.indexOfFirst { it.clip.id.toString() == screen.initialClipId }.coerceAtLeast(0)
                // initialPage is used only when the pager state is first created; the page count
                // lambda reads the current list on each use.
                val pagerState = rememberPagerState(initialPage = start) { items.size }
                val autoPlayNext = clipsViewModel.autoPlayNext.collectAsState()
                // The auto-play listener is tied to this pager state and is removed when that
                // state is replaced or the list leaves the screen.
                DisposableEffect(pagerState) {
                    val listener = AutoPlayNextListener(autoPlayNext, scope, pagerState)
                    player.addListener(listener)
                    onDispose { player.removeListener(listener) }
                }
                // A new order starts the feed over once the pager holds it: scrolled sooner, the pager
                // follows the clip it showed, by its key, to that clip's new place.
                var pagerSort by remember { mutableStateOf(sortBy) }
                LaunchedEffect(s) {
                    // Compares against the view model's current order rather than the collected
                    // sortBy. Only a Success arriving after an order change resets to page 0; a
                    // reload with the same order keeps the page.
                    if (clipsViewModel.sortBy.value != pagerSort) { pagerSort = clipsViewModel.sortBy.value; pagerState.scrollToPage(0) }
                }
                // Null when the current page lies past the end of the list.
                val current = items.getOrNull(pagerState.currentPage)?.clip
                // Runs for each new current clip: the player is given just that clip, passed
                // through stubUrl and tagged with its mediaId, then prepared and started. The page
                // on show is therefore the one that plays; nearby clips are then preloaded from
                // the pager's position.
                LaunchedEffect(current) {
                    if (current == null) return@LaunchedEffect
                    player.setMediaItem(MediaItem.Builder().setUri(stubUrl(current.videoUrl)).setMediaId(current.mediaId).build())
                    player.prepare()
                    player.play()
                    if (items.isNotEmpty()) preloadNearbyClips(items, pagerState, items.size, context)
                }
                if (items.isEmpty()) Text("No clips to show.", color = Color.White, modifier = Modifier.align(Alignment.Center))
                // Pages are keyed by clip id, which lets the pager keep its place on a clip when
                // the list reorders.
                VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { items[it].clip.id }) { page ->
                    val clip = items[page].clip
                    // isSaved matches both media id and media type, so a movie and a series that
                    // share an id are told apart. Share opens a plain-text chooser with the title,
                    // and runCatching absorbs a failed startActivity. Details receives a TmdbMovie
                    // whose title is set for movies and name for series, the other left null.
                    ClipPage(
                        clip = clip,
                        isActive = page == pagerState.currentPage,
                        player = player,
                        soundEnabled = soundEnabled,
                        isSaved = watchlist.any { it.media_id == clip.mediaId && it.media_type == clip.mediaType },
                        uiVisible = uiVisible,
                        onToggleUi = { uiVisible = !uiVisible },
                        onToggleSound = { clipsViewModel.toggleSound() },
                        onToggleWatchlist = { clipsViewModel.toggleWatchlist(clip) },
                        onShare = {
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${clip.title} https://links.example/app")
                            runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        },
                        onOpenDetails = {
                            viewModel.navigateTo(Screen.Details(TmdbMovie(tmdbID = clip.mediaId.toLong(), title = clip.title.takeIf { clip.isMovie }, name = clip.title.takeIf { !clip.isMovie }, overview = clip.description,
                                releaseDate = null, posterPath = clip.posterUrl, backdropPath = clip.backdropUrl, mediaType = clip.mediaType)))
                        },
                        onGenreClick = { g ->
                            scope.launch { resetClips(player, clipsViewModel, g, pagerState, renderedClipId, boundClipId, userPaused) }
                        },
                        firstFrameRendered = renderedClipId.value == clip.mediaId,
                        onPlayerViewBound = { boundClipId.value = it }
                    )
                }
                Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    // The button shows the label of the order in use.
                    TextButton(onClick = { sortMenu = true }) { Text("Sort: ${sortBy.label}", color = Color.White) }
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        // Every ClipSortBy value is offered; choosing one closes the menu before
                        // setSortBy, and the feed returns to the top once the newly ordered list
                        // arrives.
                        ClipSortBy.entries.forEach { option ->
                            DropdownMenuItem(text = { Text(option.label) }, onClick = {
                                sortMenu = false
                                clipsViewModel.setSortBy(option)
                            })
                        }
                    }
                }
                // The chip exists only while a genre filter is set; tapping it resets the feed to
                // all genres using the same player, pager and shared state.
                genre?.let { g ->
                    AssistChip(
                        onClick = { scope.launch { resetClipsAllGenres(player, clipsViewModel, pagerState, renderedClipId, boundClipId, userPaused) } },
                        label = { Text("$g · All genres") },
                        modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)
                    )
                }
            }
        }
    }
}
