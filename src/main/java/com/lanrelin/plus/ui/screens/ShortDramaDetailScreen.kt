/*
 * Shows the detail page for one short drama, picked out by source and dramaId, using only what it
 * reads from a MainUiState that is passed in. Every change leaves through callbacks: favourite
 * toggle, refresh, episode and drama clicks, and batch download. Remembered local flags control
 * whether the episode grid is expanded, the folder picker dialog, the batch download modal and a
 * pending ad. A batch download goes from the modal to an optional ad gate and ends in
 * onBatchDownload. When the ad gate applies, the chosen episodes are held in state until the ad
 * completes or is dismissed.
 */
package com.lanrelin.plus.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanrelin.plus.R
import com.lanrelin.plus.data.DramaBoxEpisode
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.ReelShortEpisode
import com.lanrelin.plus.data.ShortDramaEpisodeFeedItem
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.components.ShortDramaSectionHeader

/**
 * onEpisodeClick receives the episode number, a chapter id and the drama title. The chapter id is
 * set only for ReelShortEpisode and is null for DramaBoxEpisode. onDramaClick receives source, id
 * and an empty third string. onBatchDownload defaults to a no-op, so a caller that leaves it out
 * gets nothing when a download is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShortDramaDetailScreen(
    source: String,
    dramaId: String,
    uiState: com.lanrelin.plus.viewmodel.MainUiState,
    onBack: () -> Unit,
    onEpisodeClick: (Int, String?, String) -> Unit,
    onDramaClick: (String, String, String) -> Unit,
    onFavoriteToggle: (String, String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    onBatchDownload: (List<Int>) -> Unit = {}
) {
    // System back goes through the same callback as the top-bar arrow
    BackHandler(onBack = onBack)
    // The context is used only to start the share chooser from the top bar.
    val context = androidx.compose.ui.platform.LocalContext.current
    val episodes = uiState.shortDramaEpisodes
    // The drama is looked up in three places, in order: the sections, then search results, then
    // liked dramas, and the first match wins. Both id and source must match, so the same id under
    // another source is not picked. If nothing matches, selectedDrama is null and every use falls
    // back to placeholder titles or an empty cover.
    val selectedDrama = uiState.shortDramaSections.values.flatten().find { it.id == dramaId && it.source == source }
        ?: uiState.shortDramaSearchResults.find { it.id == dramaId && it.source == source }
        ?: uiState.shortDramaLikedDramas.find { it.id == dramaId && it.source == source }
        
    // Favourites are keyed as "source_dramaId". For example, source "a" with id "42" gives "a_42",
    // which must match the key format the toggle writes.
    val isFavorite = uiState.shortDramaFavorites.contains("${source}_${dramaId}")
    // Recently watched is keyed by dramaId alone, without source. The default of 1 means a drama
    // with no history shows WATCH NOW and starts at episode 1.
    val lastEpisode = uiState.shortDramaRecentlyWatched[dramaId] ?: 1
    
    // The premium flag is collected with lifecycle awareness. Here it is read only when deciding
    // whether a batch download needs an ad.
    val isPremium by FeatureGate.isPremium.collectAsStateWithLifecycle()

    // Nothing in this function sets this back to false. It resets only when the composable leaves
    // composition and remember is discarded.
    var episodesExpanded by remember { mutableStateOf(false) }

    // Set only by the favourite button, and only when the user must choose a folder.
    var showSaveToFolderDialog by remember { mutableStateOf(false) }
    
    // State for batch download modal
    var showBatchDownloadModal by remember { mutableStateOf(false) }
    
    // Ad shown before a batch download that requires one
    var pendingDownloadAdUrl by remember { mutableStateOf<String?>(null) }
    // Holds the selected episodes while the ad plays. It is always set and cleared together with
    // pendingDownloadAdUrl, so the two never disagree.
    var pendingDownloadEps by remember { mutableStateOf<List<Int>>(emptyList()) }

    // Drawn outside the Scaffold so it sits above the whole screen. Its toggle goes through the
    // same onFavoriteToggle as the top-bar button.
    if (showSaveToFolderDialog) {
        com.lanrelin.plus.ui.components.AddToListFolderModal(
            dramaName = selectedDrama?.title ?: "Drama",
            contentId = dramaId,
            contentType = "short_drama",
            isInList = isFavorite,
            onToggle = { onFavoriteToggle(source, dramaId) },
            onDismiss = { showSaveToFolderDialog = false }
        )
    }

    // The top bar is transparent over a black container, so the cover image in the first list item
    // shows through behind it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = selectedDrama?.title ?: "Drama Detail",
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { 
                        if (!isFavorite && UserDataStore.defaultFolder == null && UserDataStore.customFolders.isNotEmpty()) {
                            // The folder picker appears only when adding, when no default folder
                            // is set and custom folders exist. Removing a favourite, or adding
                            // with a default folder or no custom folders, toggles directly.
                            showSaveToFolderDialog = true
                        } else {
                            onFavoriteToggle(source, dramaId)
                        }
                    }) {
                        // The icon and tint follow isFavorite, which updates only after the caller
                        // changes shortDramaFavorites in the state.
                        Icon(
                            if (isFavorite) Icons.Filled.Check else Icons.Filled.Add, 
                            contentDescription = "My List", 
                            tint = if (isFavorite) MaterialTheme.colorScheme.primary else Color.White
                        )
                    }
                    IconButton(onClick = {
                        val shareIntent = android.content.Intent().apply {
                            // Builds a plain-text ACTION_SEND intent and wraps it in a chooser so
                            // the user picks the target app.
                            action = android.content.Intent.ACTION_SEND
                            type = "text/plain"
                            putExtra(android.content.Intent.EXTRA_TEXT, "Watch '${selectedDrama?.title}' on LanreLin: https://links.example/app")
                        }
                        context.startActivity(android.content.Intent.createChooser(shareIntent, "Share Drama"))
                    }) {
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Black
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.shortDramaLoading && episodes.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // The skeleton appears only on a first load with no episodes yet. Once episodes exist,
            // a reload shows the pull-to-refresh indicator instead, so the two loading views never
            // show at once.
            if (uiState.shortDramaLoading && episodes.isEmpty()) {
                com.lanrelin.plus.ui.components.ShortDramaDetailSkeleton()
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Shown when the state reports that episodes came from the fallback language.
                    // The requested language code is upper-cased in the message.
                    if (uiState.shortDramaUsingFallback) {
                        item {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f)
                            ) {
                                Text(
                                    text = "Episodes unavailable in ${uiState.shortDramaLanguage.uppercase()}. Continuing in English.",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                                )
                            }
                        }
                    }

                    item {
                        // The fixed 380dp hero stacks the cover, a gradient that darkens toward
                        // the bottom, and the title and buttons anchored at the bottom-left.
                        Box(modifier = Modifier.fillMaxWidth().height(380.dp), contentAlignment = Alignment.TopStart) {
                            AsyncImage(model = selectedDrama?.cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f), Color.Black))))
                            Column(modifier = Modifier.align(Alignment.BottomStart).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(text = selectedDrama?.title ?: "", style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Black)
                                // Appears only when the watch record is above 1, so a record of
                                // exactly 1 looks the same as no record.
                                if (lastEpisode > 1) Text("Resume watching at Chapter $lastEpisode", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                // Watch button and batch download button side by side
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Plays the episode whose number equals lastEpisode, or else
                                    // the first episode in the list. For example, with lastEpisode
                                    // 7 and only 5 episodes loaded, it opens the first one. With
                                    // an empty list, ep is null and nothing happens.
                                    Button(
                                        onClick = {
                                            val ep = episodes.find { when(it) { is ReelShortEpisode -> it.episode == lastEpisode; is DramaBoxEpisode -> it.episodeNumber == lastEpisode; else -> false } } ?: episodes.firstOrNull()
                                            val dramaTitle = selectedDrama?.title ?: ""
                                            when (ep) { 
                                                is ReelShortEpisode -> onEpisodeClick(ep.episode, ep.chapterId, dramaTitle)
                                                is DramaBoxEpisode -> onEpisodeClick(ep.episodeNumber, null, dramaTitle)
                                                else -> {} 
                                            }
                                        }, 
                                        modifier = Modifier.weight(1f).height(52.dp), 
                                        shape = RoundedCornerShape(6.dp), 
                                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                                    ) { 
                                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(26.dp))
                                        Spacer(Modifier.width(8.dp))
                                        Text(if (lastEpisode > 1) "RESUME" else "WATCH NOW", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) 
                                    }
                                    
                                    // This only opens the modal. Choosing episodes and the ad
                                    // check happen in the modal's onDownload below.
                                    Button(
                                        onClick = {
                                            showBatchDownloadModal = true
                                        }, 
                                        modifier = Modifier.width(130.dp).height(52.dp), 
                                        shape = RoundedCornerShape(6.dp), 
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27272A))
                                    ) { 
                                        Icon(Icons.Filled.Download, null, Modifier.size(20.dp))
                                        Spacer(Modifier.width(6.dp))
                                        Text("Bulk Download", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) 
                                    }
                                }
                            }
                        }
                    }
                    item {
                        // "See all" is offered only while collapsed and when more than 20 episodes
                        // exist. Passing null once expanded or for short lists removes that
                        // action.
                        val onSeeAll = if (episodes.size > 20 && !episodesExpanded) {
                            { episodesExpanded = true }
                        } else null
                        
                        ShortDramaSectionHeader(
                            title = "Chapters (${episodes.size})",
                            accentColor = MaterialTheme.colorScheme.primary,
                            onSeeAll = onSeeAll
                        )
                    }
                    // The collapsed view keeps the first 20 episodes, which chunk into 4 rows of 5
                    // (indices 0–3). For example, 23 episodes give 4 rows collapsed and 5 rows
                    // expanded, with the last row holding 3 tiles.
                    val displayEpisodes = if (episodesExpanded) episodes else episodes.take(20)
                    val rows = displayEpisodes.chunked(5)
                    items(rows.size) { rowIndex ->
                        val rowItems = rows[rowIndex]
                        // Row index 3 is the last row visible while collapsed. Its tiles expand
                        // the grid instead of opening an episode. This applies only when more
                        // than 20 episodes exist, so some are hidden.
                        val isFourthRowCollapsed = !episodesExpanded && rowIndex == 3 && episodes.size > 20
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowItems.forEach { ep ->
                                    val epNum = when (ep) { is ReelShortEpisode -> ep.episode; is DramaBoxEpisode -> ep.episodeNumber; else -> 0 }
                                    val cId = (ep as? ReelShortEpisode)?.chapterId
                                    // An episode counts as watched when its number is at or below
                                    // the recorded one. For example, a record of 5 dims tiles 1–5.
                                    // Unlike lastEpisode, a missing record defaults to 0 here, so
                                    // nothing is dimmed.
                                    val isWatched = (uiState.shortDramaRecentlyWatched[dramaId] ?: 0) >= epNum
                                    
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .background(Color.White.copy(alpha = if (isWatched) 0.1f else 0.2f), RoundedCornerShape(6.dp))
                                            .clickable {
                                                // On the faded fourth row a tile tap expands the
                                                // grid. Everywhere else it opens that episode with
                                                // its chapter id, if any.
                                                if (isFourthRowCollapsed) { episodesExpanded = true }
                                                else onEpisodeClick(epNum, cId, selectedDrama?.title ?: "")
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "$epNum",
                                            color = if (isWatched) Color.Gray else Color.White,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // Short rows are padded with weighted spacers so their tiles keep
                                // the same width as full rows. For example, 3 tiles get 2 spacers.
                                repeat(5 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
                            }
                            // The gradient overlay fills the whole row and has its own click
                            // handler, so taps anywhere on the row expand the grid.
                            if (isFourthRowCollapsed) {
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .background(androidx.compose.ui.graphics.Brush.verticalGradient(
                                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.95f))
                                        ))
                                        .clickable { episodesExpanded = true },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.KeyboardDoubleArrowDown,
                                        contentDescription = "See All",
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.White.copy(alpha = 0.9f)
                                    )
                                }
                            }
                        }
                    }
                    item {
                        Column(modifier = Modifier.padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            ShortDramaSectionHeader(title = "Synopsis", accentColor = MaterialTheme.colorScheme.primary)
                            // This state lives inside the list item, so it can be lost when the
                            // item scrolls far enough to leave composition.
                            var expanded by remember { mutableStateOf(false) }
                            val desc = selectedDrama?.description.orEmpty().ifBlank { "No description available." }
                            val moreText = stringResource(id = R.string.clips_more)
                            val moreColor = MaterialTheme.colorScheme.primary
                            // Rebuilt only when the description or the expanded flag changes. The
                            // colour and "more" text are read at build time but are not keys.
                            val annotated = remember(desc, expanded) {
                                buildAnnotatedString {
                                    append(desc)
                                    // The "more" suffix is added only while collapsed and only for
                                    // descriptions longer than 80 characters. It is part of the
                                    // same text, so it falls under the same two-line limit and
                                    // ellipsis.
                                    if (!expanded && desc.length > 80) { pushStyle(SpanStyle(color = moreColor, fontWeight = FontWeight.Bold)); append(" $moreText"); pop() }
                                }
                            }
                            // Tapping toggles between two lines and unlimited lines.
                            // animateContentSize smooths the height change.
                            Text(text = annotated, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp).animateContentSize().clickable { expanded = !expanded }, maxLines = if (expanded) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Recommendations come from the liked list, with the current drama removed.
                    // The filter compares id only, not source.
                    if (uiState.shortDramaLikedDramas.isNotEmpty()) {
                        item {
                            ShortDramaSectionHeader(title = "You May Also Like", accentColor = MaterialTheme.colorScheme.primary)
                            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Each poster opens its drama through onDramaClick with an empty
                                // third argument.
                                items(uiState.shortDramaLikedDramas.filter { it.id != dramaId }) { liked ->
                                    ShortDramaPosterItem(
                                        drama = liked,
                                        count = liked.chapterCount,
                                        label = "EP",
                                        onClick = { onDramaClick(liked.source, liked.id, "") }
                                    )
                                }
                            }
                        }
                    }
                    // Trailing space so the last section is not flush with the bottom edge.
                    item { Spacer(modifier = Modifier.height(16.dp)) }
                }
            }
        }

        // The modal gets a feed item built from the resolved drama, using placeholders when it is
        // null, and a trailing 1.
        if (showBatchDownloadModal) {
            val title = selectedDrama?.title ?: "Drama"
            val cover = selectedDrama?.cover ?: ""
            val currentFeedItem = ShortDramaEpisodeFeedItem(dramaId, source, title, cover, 1)
            // The episode count falls back to 1 when nothing is loaded, so the modal always has at
            // least one choice.
            val count = if (episodes.isNotEmpty()) episodes.size else 1

            // An ad is needed only when neither premium flag is set and any selected episode is 4
            // or higher. For example, [1,2,3] downloads at once, while [2,5] needs an ad. The ad
            // URL comes from FeatureGate or else a fixed fallback, so in that case it is never
            // null.
            ShortDramaBatchDownloadModal(
                drama = currentFeedItem,
                episodesCount = count,
                onDismiss = { showBatchDownloadModal = false },
                onDownload = { selectedEpNumbers ->
                    showBatchDownloadModal = false
                    val needsAdForDownload = !isPremium && !UserDataStore.hasPremiumAccess && selectedEpNumbers.any { it >= 4 }
                    val adUrl = if (needsAdForDownload) FeatureGate.getRandomAdUrl() ?: "https://ads.example/s/ads.php" else null
                    
                    if (adUrl != null) {
                        // Storing the URL makes the ad modal below appear on the next composition.
                        // The episodes wait here until the ad finishes.
                        pendingDownloadAdUrl = adUrl
                        pendingDownloadEps = selectedEpNumbers
                    } else {
                        onBatchDownload(selectedEpNumbers)
                    }
                }
            )
        }

        // The episode list is copied before both fields are cleared, so completion downloads
        // exactly the stored selection. Dismissing clears both and downloads nothing.
        if (pendingDownloadAdUrl != null) {
            DirectAdDownloadModal(
                adUrl = pendingDownloadAdUrl!!,
                onAdCompleted = {
                    val epsToProcess = pendingDownloadEps
                    pendingDownloadAdUrl = null
                    pendingDownloadEps = emptyList()
                    onBatchDownload(epsToProcess)
                },
                onDismiss = {
                    pendingDownloadAdUrl = null
                    pendingDownloadEps = emptyList()
                }
            )
        }
    }
}
