/*
 * Renders one browse section as a paged, pull-to-refresh grid of posters, with a header row for
 * the drawer, a sort menu and search. The grid's scroll position starts from the caller's index
 * and offset, and every change is reported back through onScrollChange so the caller can restore
 * it later. Paging is driven by a derived flag that turns true near the end of the grid. An effect
 * then calls onLoadMore only when no load, refresh, end-of-list or error blocks it. Movies pass a
 * kids-mode filter and a local sort, get ad cells mixed in, and end with a footer showing the load
 * state.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.LanguageManager
import com.lanrelin.plus.data.MegaPlayShow
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem
import com.lanrelin.plus.ui.components.withAdPosters
import com.lanrelin.plus.util.sanitizeErrorMessage
import com.lanrelin.plus.viewmodel.HomeBrowseUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A composable getter, so each read picks up the current theme's background;
 * MaterialTheme.colorScheme can only be read inside composition, which rules out a plain val.
 */
private val screenBg: Color
    @Composable
    get() = MaterialTheme.colorScheme.background

@Composable
fun homeBrowseScreen(
    browseState: HomeBrowseUiState,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onMovieClicked: (TmdbMovie) -> Unit,
    onPosterLongClick: (TmdbMovie) -> Unit = {},
    onAnimeClicked: (MegaPlayShow) -> Unit,
    onSearchClicked: () -> Unit = {},
    isTv: Boolean = false,
    drawerState: DrawerState? = null,
    scope: CoroutineScope? = null,
    modifier: Modifier = Modifier,
    top10Ids: Set<Long> = emptySet(),
    // State persistence for re-entry
    scrollIndex: Int = 0,
    scrollOffset: Int = 0,
    onScrollChange: (Int, Int) -> Unit = { _, _ -> },
) {
    // The initial index and offset apply only when this state is first created; later changes to
    // scrollIndex or scrollOffset do not move an existing grid.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = scrollIndex,
        initialFirstVisibleItemScrollOffset = scrollOffset,
    )

    // Report scroll changes to persist state
    LaunchedEffect(gridState.firstVisibleItemIndex,
        gridState.firstVisibleItemScrollOffset) {
        // Both the index and the pixel offset are effect keys, so this runs again on every scroll
        // step, even inside the same item, and the caller always holds the latest position.
        onScrollChange(gridState.firstVisibleItemIndex,
            gridState.firstVisibleItemScrollOffset)
    }

    // derivedStateOf makes readers recompose only when the boolean flips, not on every layout
    // pass. The counts include ad cells and footer items. Example: with 40 items, a last visible
    // index of 34 gives 34 >= 34, which is true, and 33 gives false. An empty grid gives total 0,
    // which is false.
    val shouldLoadMore = remember {
        derivedStateOf {
            val total = gridState.layoutInfo.totalItemsCount
            val lastVisible = gridState.layoutInfo.visibleItemsInfo
                .lastOrNull()?.index ?: 0
            total > 0 && lastVisible >= total - 6
        }
    }

    // The blocking flags are keys as well as conditions. When a page finishes loading while the
    // user is still near the end, isLoading turning false restarts the effect and requests the
    // next page without more scrolling.
    LaunchedEffect(
        shouldLoadMore.value,
        browseState.isLoading,
        browseState.isRefreshing,
        browseState.endReached,
        browseState.errorMessage,
    ) {
        if (shouldLoadMore.value &&
            !browseState.isLoading &&
            !browseState.isRefreshing &&
            !browseState.endReached &&
            browseState.errorMessage == null
        ) onLoadMore()
    }

    // Kids mode filtering — hide movies restricted for kids profiles
    val kidsMode = com.lanrelin.plus.data.UserDataStore.isKidsMode
    // isKidsMode is a remember key, so switching profiles reruns the filter. isKidsFriendly is
    // called for every movie with its genre ids, genre names, a null third argument and the
    // Japanese-origin flag.
    val movies = remember(browseState.movies, kidsMode) {
        browseState.movies.filter { movie ->
            com.lanrelin.plus.data.UserDataStore.isKidsFriendly(
                movie.genreIds,
                movie.genres?.map { it.name },
                null,
                movie.isJapaneseOrigin,
            )
        }
    }
    // In kids mode the anime list is replaced with an empty list; otherwise it is passed through
    // unchanged.
    val anime = remember(browseState.anime, com.lanrelin.plus.data.UserDataStore.isKidsMode) {
        if (com.lanrelin.plus.data.UserDataStore.isKidsMode) emptyList() else browseState.anime
    }
    // Sort mode and menu visibility live only in this composition. Unlike scroll position, nothing
    // reports them to the caller, so they reset to DEFAULT when the screen is rebuilt.
    var sortMode by remember { mutableStateOf(BrowseSortMode.DEFAULT) }
    var sortExpanded by remember { mutableStateOf(false) }
    // The sort is recomputed only when the filtered list or the mode changes, and the filtered
    // list is itself remembered.
    val sortedMovies = remember(movies, sortMode) {
        when (sortMode) {
            // Descending by release date, then first air date, then the tmdbID as a string. All
            // three are compared as strings, so ids and dates are ordered by their characters.
            BrowseSortMode.DEFAULT -> movies.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
            // A missing rating counts as 0.0, so unrated titles land after every title with a
            // positive rating.
            BrowseSortMode.RATING -> movies.sortedByDescending { it.voteAverage ?: 0.0 }
            // A missing date becomes the empty string, which is smaller than any other string, so
            // undated titles go last when sorting descending.
            BrowseSortMode.YEAR -> movies.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: "" }
            // Ascending, using String's case-sensitive comparison, so "Zulu" comes before "alpha".
            BrowseSortMode.TITLE -> movies.sortedBy { it.displayTitle }
        }
    }

    // The indicator follows isRefreshing from state; the pull gesture only calls onRefresh, and
    // the caller must clear the flag.
    PullToRefreshBox(
        isRefreshing = browseState.isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize().background(screenBg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The menu button appears only off TV and when a drawer is given. Opening the drawer
            // needs scope, so with a null scope a tap does nothing.
            if (!isTv && drawerState != null) {
                IconButton(onClick = {
                    scope?.launch { drawerState.open() }
                }) {
                    Icon(Icons.Default.Menu, null)
                }
            }
            Spacer(Modifier.width(16.dp)) // Margin/gap between menu button and text
            // Falls back from the explicit title to the section's title, then to an empty string;
            // the result is passed through LanguageManager.tr.
            val sectionTitle = browseState.title
                ?: browseState.section?.title ?: ""
            Text(
                LanguageManager.tr(sectionTitle),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = if (isTv) 28.sp else 22.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Used to scroll back to the top when no outer scope is given
            val internalScope = rememberCoroutineScope()
            // Sort button
            Box {
                IconButton(onClick = { sortExpanded = true }) {
                    Icon(Icons.Default.Sort, "Sort")
                }
                DropdownMenu(expanded = sortExpanded, onDismissRequest = { sortExpanded = false }) {
                    // Each option sets the mode, closes the menu and scrolls to item 0 so the
                    // reordered list is seen from the top. It uses the caller's scope when given
                    // and the local scope otherwise.
                    DropdownMenuItem(text = { Text("Default") }, onClick = { sortMode = BrowseSortMode.DEFAULT; sortExpanded = false; (scope ?: internalScope).launch { gridState.scrollToItem(0) } }, leadingIcon = { if (sortMode == BrowseSortMode.DEFAULT) Icon(Icons.Default.Check, null) })
                    DropdownMenuItem(text = { Text("Rating") }, onClick = { sortMode = BrowseSortMode.RATING; sortExpanded = false; (scope ?: internalScope).launch { gridState.scrollToItem(0) } }, leadingIcon = { if (sortMode == BrowseSortMode.RATING) Icon(Icons.Default.Check, null) })
                    DropdownMenuItem(text = { Text("Year") }, onClick = { sortMode = BrowseSortMode.YEAR; sortExpanded = false; (scope ?: internalScope).launch { gridState.scrollToItem(0) } }, leadingIcon = { if (sortMode == BrowseSortMode.YEAR) Icon(Icons.Default.Check, null) })
                    DropdownMenuItem(text = { Text("Title") }, onClick = { sortMode = BrowseSortMode.TITLE; sortExpanded = false; (scope ?: internalScope).launch { gridState.scrollToItem(0) } }, leadingIcon = { if (sortMode == BrowseSortMode.TITLE) Icon(Icons.Default.Check, null) })
                }
            }
            IconButton(onClick = onSearchClicked) {
                Icon(Icons.Default.Search, "Search")
            }
        }

        when {
            // The full-screen error appears only when both unfiltered lists are empty. With any
            // content loaded, the same error shows as a grid footer instead. Retry calls
            // onLoadMore.
            browseState.errorMessage != null && browseState.movies.isEmpty() && browseState.anime.isEmpty() -> {
                BrowseErrorState(
                    message = sanitizeErrorMessage(browseState.errorMessage) ?: "Network error",
                    onRetry = onLoadMore,
                    isTv = isTv,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The first load shows 15 spinner placeholders. gridState is not attached to this
            // grid, so scrolling the placeholders neither reports position nor triggers paging.
            browseState.isLoading && browseState.movies.isEmpty() && browseState.anime.isEmpty() -> {
                LazyVerticalGrid(
                    columns = if (isTv) GridCells.Fixed(6) else GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(15) { LoadingFooter() }
                }
            }
            else -> {
                // Insert ad posters between movies
                val shouldShowAd = FeatureGate.shouldShowAd()
                // FeatureGate decides whether ads appear; withAdPosters turns the sorted movies
                // into RailItem cells for the grid below.
                val itemsWithAds = sortedMovies.withAdPosters(shouldShowAd)
                // Item keys carry a movie_ or ad_ prefix, so a movie id and an ad id with the same
                // number stay distinct. Stable keys let the grid keep its items and scroll
                // position when the list is resorted or grows.
                LazyVerticalGrid(
                    columns = if (isTv) GridCells.Fixed(6) else GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {

                    // Movie items with ads inserted
                    items(itemsWithAds.size, key = { idx ->
                        when (val item = itemsWithAds[idx]) {
                            is RailItem.Content -> "movie_${item.movie.tmdbID}"
                            is RailItem.Ad -> "ad_${item.id}"
                        }
                    }) { idx ->
                        RailItemCell(itemsWithAds[idx], isTv, top10Ids, onMovieClicked, onPosterLongClick)
                    }

                    when {
                        // Only one footer is added, chosen in the order loading, then error, then
                        // end. Each spans a full row through maxLineSpan, so it sits below the
                        // last poster row whatever the column count.
                        browseState.isLoading -> {
                            item(span = { GridItemSpan(maxLineSpan) }) { LoadingFooter() }
                        }
                        browseState.errorMessage != null -> {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                RetryFooter(
                                    sanitizeErrorMessage(browseState.errorMessage)
                                        ?: "Network error",
                                    onLoadMore
                                )
                            }
                        }
                        // The end footer appears only when neither a load nor an error is pending.
                        browseState.endReached -> {
                            item(span = { GridItemSpan(maxLineSpan) }) { EndFooter() }
                        }
                    }
                }
            }
        }
        } // Close Column
    } // Close PullToRefreshBox
}

/**
 * Full-area error view showing the message in the error color and a Retry button, with larger text
 * and icon on TV.
 */
@Composable
private fun BrowseErrorState(message: String, onRetry: () -> Unit, isTv: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = if (isTv) 16.sp else 14.sp)
        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Icon(
                Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(if (isTv) 24.dp else 18.dp)
            )
            Spacer(Modifier.size(8.dp))
            Text(LanguageManager.tr("Retry"))
        }
    }
}

/**
 * Spinner row 64dp tall. It serves both as a grid placeholder cell and as the full-width paging
 * footer.
 */
@Composable
private fun LoadingFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Footer shown when a later page fails. It shows a one-line, ellipsized message and a tappable
 * Retry label that calls onRetry, which is onLoadMore.
 */
@Composable
private fun RetryFooter(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = LanguageManager.tr("Retry"),
            modifier = Modifier.clickable(onClick = onRetry),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Footer shown once endReached is set, with the translated "End of list" text centered in a 48dp
 * row.
 */
@Composable
private fun EndFooter() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.tr("End of list"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/** Sort modes for browse page. */
internal enum class BrowseSortMode { DEFAULT, RATING, YEAR, TITLE }
