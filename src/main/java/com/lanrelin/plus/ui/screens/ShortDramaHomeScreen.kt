/*
 * Renders the short-drama home feed: a collapsible black header with a drawer menu and an
 * in-header search field, above a pull-to-refresh area. While the first load is running and no
 * sections exist, that area shows a splash; otherwise it shows a lazy column with the hero slider,
 * language row, continue-watching row, themed sections and a shuffled explore grid. The list
 * position is seeded from uiState and reported back through onScrollChange, and view model
 * ScrollToTop events animate it back to the first item. A nested scroll connection hides or shows
 * the header. Search text is local state, and the results held in uiState are drawn as an overlay
 * on top of the feed.
 */
package com.lanrelin.plus.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.ui.components.ShortDramaHeroSlider
import com.lanrelin.plus.ui.components.ShortDramaSectionHeader
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.openBetaShorts
import com.lanrelin.plus.viewmodel.openShortDramaDetail
import com.lanrelin.plus.viewmodel.playShortDramaDiscovery
import kotlinx.coroutines.launch

/**
 * Reads uiState and sends every user action outward through the callbacks or viewModel calls, so
 * it holds only view-local state: header visibility, search text and whether the search field is
 * open. drawerState and scope are optional; without drawerState the menu button does nothing, and
 * without scope an internal coroutine scope is used.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShortDramaHomeScreen(
    uiState: com.lanrelin.plus.viewmodel.MainUiState,
    viewModel: com.lanrelin.plus.viewmodel.MainViewModel,
    onDramaClick: (String, String, String) -> Unit,
    onMoreInfoClick: (String, String, String) -> Unit = { _, _, _ -> },
    onMovieClick: (com.lanrelin.plus.data.TmdbMovie) -> Unit = {},
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onMoreClick: () -> Unit,
    onScrollChange: (Int, Int) -> Unit = { _, _ -> },
    drawerState: androidx.compose.material3.DrawerState? = null,
    scope: kotlinx.coroutines.CoroutineScope? = null,
    modifier: Modifier = Modifier
) {
    // The initial index and offset take effect only when this list state is first created, so
    // later changes to shortsScrollIndex in uiState do not move an already shown list.
    val scrollState = rememberLazyListState(
        initialFirstVisibleItemIndex = uiState.shortsScrollIndex,
        initialFirstVisibleItemScrollOffset = uiState.shortsScrollOffset
    )
    
    // Persist scroll state
    LaunchedEffect(scrollState.firstVisibleItemIndex, scrollState.firstVisibleItemScrollOffset) {
        // The effect is keyed on both values, so it restarts and reports on every item change and
        // every pixel of offset change, which keeps the stored position current for the next time
        // the state is created.
        onScrollChange(scrollState.firstVisibleItemIndex, scrollState.firstVisibleItemScrollOffset)
    }

    // Keyed on Unit, so a single collector starts with the composable and is cancelled when it
    // leaves composition; every event other than ScrollToTop is ignored here.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            if (event is MainViewModel.UiEvent.ScrollToTop) {
                // animateScrollToItem suspends until the animation ends, and collect handles
                // events one at a time, so a second ScrollToTop waits for the first animation to
                // finish.
                scrollState.animateScrollToItem(0)
            }
        }
    }
    
    // Starts true and is not persisted, so the header is shown again whenever this screen is newly
    // composed.
    var isHeaderVisible by remember { mutableStateOf(true) }
    // Remembered without keys, so the same connection object lives across recompositions and
    // writes to the delegated isHeaderVisible state.
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * Runs before the list consumes each scroll delta, and only deltas beyond 15 px in
             * either direction change visibility. For example, y = -20 hides the header, y = 20
             * shows it, and y = -10 leaves it as it is.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // If user scrolls UP (y < 0), hide header. If scrolls DOWN (y > 0), show header.
                if (available.y < -15f) {
                    isHeaderVisible = false
                } else if (available.y > 15f) {
                    isHeaderVisible = true
                }
                // Consumes nothing, so the list still receives the full delta and scrolls normally
                // while the header animates.
                return Offset.Zero
            }
        }
    }
    
    // Ensure header is visible when at the top
    LaunchedEffect(scrollState.firstVisibleItemIndex) {
        // Slow scrolls made of deltas under 15 px never re-show the header, so reaching item 0
        // forces it back. Because the effect is keyed on the index, it also runs on first
        // composition.
        if (scrollState.firstVisibleItemIndex == 0) isHeaderVisible = true
    }

    // Registered whenever this screen is composed, so system back always calls onBack, including
    // while the search field is open.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    // Used for the drawer toggle only when no scope is passed in.
    val internalScope = rememberCoroutineScope()

    // Kept in remember, so the query and the open or closed search mode reset if this composable
    // leaves composition.
    var searchQuery by remember { mutableStateOf("") }
    var showSearchInput by remember { mutableStateOf(false) }
    // Only the code half of each pair is shown in the language row; the name half is discarded at
    // the destructuring below.
    val languages = listOf("en" to "English", "es" to "Spanish", "id" to "Indonesian", "it" to "Italian")

    // Recomputed, and so reshuffled, only when the sections map changes by equals. distinctBy
    // keeps the first drama for each id, ignoring source. For example, sections A = [x1, x2] and B
    // = [x2, x3] give [x1, x2, x3] in random order.
    val flattenedExplore = androidx.compose.runtime.remember(uiState.shortDramaSections) {
        val all = uiState.shortDramaSections.values.flatten().distinctBy { it.id }
        all.shuffled()
    }

    // The two flags never hold together. Loading with no sections shows the splash, loading with
    // sections shows the pull indicator, and when not loading neither is shown.
    val showSplash = uiState.shortDramaLoading && uiState.shortDramaSections.isEmpty()
    val isRefreshing = uiState.shortDramaLoading && uiState.shortDramaSections.isNotEmpty()

    // The header takes its natural height, and the weighted box below takes the rest, so hiding
    // the header gives its space to the feed.
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Animated Sticky Header
        AnimatedVisibility(
            visible = isHeaderVisible,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                shadowElevation = 4.dp
            ) {
                // statusBarsPadding keeps the header content below the system status bar while the
                // black surface still fills behind it.
                Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp)) {
                                    // The header shows either the title row or the search field,
                                    // depending on showSearchInput; both occupy the same header
                                    // slot.
                                    if (!showSearchInput) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // open and close are suspending, so they run in a
                                                // coroutine. The current isClosed value picks which
                                                // one runs, and a null drawerState makes the
                                                // launched block do nothing.
                                                IconButton(onClick = { 
                                                    val currentScope = scope ?: internalScope
                                                    currentScope.launch { drawerState?.let { if (it.isClosed) it.open() else it.close() } }
                                                }) {
                                                    Icon(Icons.Default.Menu, "Menu", tint = MaterialTheme.colorScheme.primary)
                                                }
                                                Spacer(Modifier.width(4.dp))
                                                Text("Shorts", color = MaterialTheme.colorScheme.primary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                                            }
                                            // Opening search also shows the results overlay drawn
                                            // over the feed further down.
                                            IconButton(onClick = { showSearchInput = true }) {
                                                Icon(Icons.Default.Search, "Search", tint = Color.White)
                                            }
                                        }
                                    } else {
                                        // In-Header Search Bar
                                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                            // Closing search clears the local query and sends an
                                            // empty query to onSearch, so the caller can clear its
                                            // results too.
                                            IconButton(onClick = { showSearchInput = false; searchQuery = ""; onSearch("") }) {
                                                @Suppress("DEPRECATION")
                                                Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                                            }
                                            // Each edit calls onSearch at once with the full text;
                                            // no debounce happens here.
                                            TextField(
                                                value = searchQuery,
                                                onValueChange = { searchQuery = it; onSearch(it) },
                                                modifier = Modifier.weight(1f),
                                                placeholder = { Text("Search dramas, themes...", color = Color.Gray) },
                                                singleLine = true,
                                                colors = TextFieldDefaults.colors(
                                                    focusedTextColor = Color.White,
                                                    unfocusedTextColor = Color.White,
                                                    focusedContainerColor = Color.Transparent,
                                                    unfocusedContainerColor = Color.Transparent,
                                                    focusedIndicatorColor = Color.Transparent,
                                                    unfocusedIndicatorColor = Color.Transparent
                                                )
                                            )
                                            // Clearing keeps the search field and overlay open;
                                            // only the text is emptied and an empty query is sent.
                                            if (searchQuery.isNotEmpty()) {
                                                IconButton(onClick = { searchQuery = ""; onSearch("") }) {
                                                    Icon(Icons.Default.Clear, "Clear", tint = Color.Gray)
                                                }
                                            }
                                        }
                                    }
                                }            }
        }

        // The nested scroll modifier sits on the box that holds both the feed and the search
        // overlay, so scrolling either list drives the header visibility.
        Box(modifier = Modifier.weight(1f).nestedScroll(nestedScrollConnection)) {
            // The refresh indicator follows isRefreshing, so it only shows while sections already
            // exist. A pull during the first load shows the splash instead of the indicator.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                // When showSplash flips, the incoming content fades in over 1000 ms while the
                // outgoing content fades out over 500 ms.
                AnimatedContent(
                    targetState = showSplash,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(1000)).togetherWith(fadeOut(animationSpec = tween(500)))
                    },
                    label = "ShortDramaHomeLoading"
                ) { isLoading ->
                    if (isLoading) {
                        // Shown only while showSplash is true; the list leaves composition
                        // meanwhile, but scrollState is held above it and keeps its position.
                        LanreLinSplashLoading()
                    } else {
                        // The 100 dp bottom padding lets the last rows scroll clear of anything
                        // drawn over the bottom edge.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = scrollState,
                            contentPadding = PaddingValues(bottom = 100.dp)
                        ) {
                            // 1. Hero Section
                            if (uiState.shortDramaHeroItems.isNotEmpty()) {
                                item {
                                    ShortDramaHeroSlider(
                                        items = uiState.shortDramaHeroItems,
                                        onPlayClick = { drama -> 
                                            if (drama.chapterCount > 0) {
                                                // A drama that reports chapters starts at episode 1.
                                                // For example, chapterCount = 12 plays episode 1,
                                                // while chapterCount = 0 starts discovery playback
                                                // instead.
                                                viewModel.playShortDramaEpisode(drama.source, drama.id, drama.title, 1)
                                            } else {
                                                viewModel.playShortDramaDiscovery()
                                            }
                                        },
                                        onMoreInfoClick = { drama -> 
                                            viewModel.openShortDramaDetail(drama.source, drama.id, drama.language)
                                        }
                                    )
                                }
                            }

                            // 2. Language Filter Row
                            item {
                                LazyRow(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                    contentPadding = PaddingValues(horizontal = 16.dp),
                                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Each entry shows its language code, such as "en", and is
                                    // selected when it equals uiState.shortDramaLanguage.
                                    // IntrinsicSize.Max makes the underline bar match the text
                                    // width, and indication = null removes the ripple.
                                    items(languages.size) { index ->
                                        val (code, _) = languages[index]
                                        val isSelected = uiState.shortDramaLanguage == code
                                        Column(
                                            modifier = Modifier.width(IntrinsicSize.Max).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onLanguageChange(code) },
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Text(code, color = if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFFA0A0A0), fontSize = 15.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
                                            // The 3 dp bar is always laid out, and only its colour
                                            // changes, so selecting a language does not shift the
                                            // text.
                                            Box(Modifier.fillMaxWidth().height(3.dp).background(if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(2.dp)))
                                        }
                                    }
                                    // The trailing More entry opens the wider language choice
                                    // through onMoreClick and is never marked selected.
                                    item {
                                        Column(
                                            modifier = Modifier.width(IntrinsicSize.Max).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onMoreClick() },
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Row(
                                                modifier = Modifier.padding(bottom = 6.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                                            ) {
                                    Text("More", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                                Icon(
                                                    imageVector = Icons.Default.ArrowForward, 
                                                    contentDescription = "More Languages", 
                                                    tint = MaterialTheme.colorScheme.primary, 
                                                    modifier = Modifier.size(14.dp)
                                                )
                                            }
                                            // A transparent bar of the same 3 dp height keeps this
                                            // entry's text aligned with the language entries
                                            // beside it.
                                            Box(Modifier.fillMaxWidth().height(3.dp).background(Color.Transparent))
                                        }
                                    }
                                }
                            }

                            if (uiState.shortDramaContinueWatching.isNotEmpty()) {
                                item {
                                    ShortDramaSectionHeader(LanguageManager.tr("Continue Watching"), MaterialTheme.colorScheme.primary)
                                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), modifier = Modifier.padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                        // Keys are built from source and id, so each pair must
                                        // appear only once in the continue-watching list; lazy
                                        // layouts do not allow duplicate keys.
                                        items(uiState.shortDramaContinueWatching.size, key = { "${uiState.shortDramaContinueWatching[it].source}_${uiState.shortDramaContinueWatching[it].id}" }) { index ->
                                            val item = uiState.shortDramaContinueWatching[index]
                                            // The lookup may find no entry, and progress is then
                                            // null.
                                            val progress = uiState.shortDramaWatchProgress[com.lanrelin.plus.data.ShortDramaWatchProgress.progressKey(item)]
                                            ShortDramaYouTubeRow(item = item, progress = progress, onClick = { onDramaClick(item.source, item.id, item.title) })
                                        }
                                    }
                                }
                            }

                            // 4. Rich Themed Sections
                            val sections = uiState.shortDramaSections.entries.map { it.key to it.value }
                            for ((rawTitle, dramas) in sections) {
                                val isBeta = rawTitle.equals("Beta", ignoreCase = true)
                                // Removes every character that is not a letter, number,
                                // punctuation or separator. For example, a title of a flame emoji
                                // followed by " Hot Picks" becomes "Hot Picks", while a title made
                                // only of symbols becomes blank and its section is skipped.
                                val cleanTitle = rawTitle.replace(Regex("[^\\p{L}\\p{N}\\p{P}\\p{Z}]"), "").trim()
                                // Beta is matched on the raw title, so it is kept even when
                                // cleaning would blank it, and it is always shown as exactly
                                // "Beta".
                                if (cleanTitle.isNotBlank() || isBeta) {
                                    if (dramas.isNotEmpty()) {
                                        item {
                                            val displayTitle = if (isBeta) "Beta" else cleanTitle
                                            ShortDramaSectionHeader(
                                                title = LanguageManager.tr(displayTitle),
                                                accentColor = MaterialTheme.colorScheme.primary,
                                                onSeeAll = if (isBeta) ({ viewModel.openBetaShorts() }) else null
                                            )
                                            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), modifier = Modifier.padding(bottom = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                                // Same key rule as the continue-watching row: a
                                                // source and id pair must not repeat within one
                                                // section.
                                                items(dramas.size, key = { "${dramas[it].source}_${dramas[it].id}" }) { index ->
                                                    ShortDramaYouTubeRow(dramas[index], { onDramaClick(dramas[index].source, dramas[index].id, dramas[index].title) })
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // 5. EXPLORE Section
                            if (flattenedExplore.isNotEmpty()) {
                                item {
                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                                        Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                                        Spacer(Modifier.width(8.dp))
                                        Text(LanguageManager.tr("EXPLORE"), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                }

                                // Splits the shuffled list into rows of three. For example, 8
                                // dramas give rows of 3, 3 and 2.
                                val chunkedItems = flattenedExplore.chunked(3)
                                // Key each row by the joined ids of its items
                                items(chunkedItems.size, key = { idx ->
                                    chunkedItems[idx].joinToString("-") { "${it.source}_${it.id}" }
                                }) { rowIndex ->
                                    val rowItems = chunkedItems[rowIndex]
                                    // Each cell is weighted 1, so cards in every row share the
                                    // width equally.
                                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                        rowItems.forEach { item ->
                                            Box(Modifier.weight(1f)) { ShortDramaYouTubeRow(item = item, onClick = { onDramaClick(item.source, item.id, item.title) }) }
                                        }
                                        // Pads short rows with weighted spacers. The 2-item row
                                        // from the example above gets one spacer, so its cards
                                        // keep one third of the width each instead of stretching.
                                        if (rowItems.size < 3) for (i in rowItems.size until 3) Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Search results overlay
            if (showSearchInput) {
                // Drawn after the refresh box inside the same Box, so it sits on top of the feed
                // and covers it almost entirely while search is open.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.95f))) {
                    // The empty message needs a non-empty query, no results and no load in
                    // progress. While loading, or with an empty query, the list branch runs and
                    // can show an empty list.
                    if (uiState.shortDramaSearchResults.isEmpty() && searchQuery.isNotEmpty() && !uiState.shortDramaLoading) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("No results for \"$searchQuery\"", color = Color.Gray)
                        }
                    } else {
                        val searchResults = uiState.shortDramaSearchResults
                        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Results have no keys, so items are tracked by position when the list
                            // changes.
                            items(searchResults.size) { index -> ShortDramaYouTubeRow(searchResults[index], { onDramaClick(searchResults[index].source, searchResults[index].id, searchResults[index].title) }) }
                        }
                    }
                }
            }
        }
    }
}
