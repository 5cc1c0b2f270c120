/*
 * Renders the detail screen for one OTT provider from a MainUiState snapshot, reporting user
 * actions back through callbacks. ottDetailScreen filters the provider's movies and shows through
 * the kids-friendly check, builds the hero list and top-ten id set, and watches the scroll
 * position to ask for more items. It then hands all of that to ottDetailListContent, which fills
 * the LazyColumn. With a search query of two or more characters that list holds only search state;
 * otherwise it holds the hero carousel, shelves, genre rows, the "More from" grid and genre chips.
 * A gradient top bar is drawn over the list, and a query of one space is how it opens the search
 * field. The remaining helpers build section headers, poster cards, the auto-advancing hero pager
 * and the hero banner itself.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.viewmodel.HomeSection
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.OttProvider
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import com.lanrelin.plus.model.Movie
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import coil.compose.AsyncImage
import com.lanrelin.plus.R
import com.lanrelin.plus.data.ContentLogoResolver
import com.lanrelin.plus.data.getMovieGenreNames
import java.util.Locale
import com.lanrelin.plus.ui.components.PosterCard
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay

@Composable
fun ottDetailScreen(
    provider: OttProvider,
    uiState: MainUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onMovieClick: (TmdbMovie) -> Unit,
    onPlayClick: (TmdbMovie) -> Unit = {},
    onPosterLongClick: (TmdbMovie) -> Unit = {},
    onGenreClick: (HomeSection) -> Unit,
    onSearchChange: (String) -> Unit = {},
    onLoadMore: () -> Unit = {},
    onToggleSave: (String) -> Unit = {},
    reducedMotion: Boolean = false,
    isTv: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // parseColor throws on a string it cannot read, and the catch falls back to the theme's
    // primary color, so a provider with a malformed color still renders. For example, "#FF0000"
    // gives pure red, while an unparseable value gives colorScheme.primary.
    val providerColor = try {
        Color(android.graphics.Color.parseColor(provider.color))
    } catch (e: Exception) { MaterialTheme.colorScheme.primary }
    // Fixed near-black page background that ignores the theme. The hero gradient ends in the same
    // RGB at alpha EE, so banners fade into the page.
    val darkBg = Color(0xFF050508)

    // Keep only the kids-friendly titles of the provider catalog.
    fun TmdbMovie.kidsSafe(): Boolean =
        UserDataStore.isKidsFriendly(genreIds, genres?.map { it.name }, null, isJapaneseOrigin)
    // kidsMode is read here only as a key for the two remember blocks below, so changing it
    // rebuilds the filtered lists on the next composition.
    val kidsMode = UserDataStore.isKidsMode
    // The filter reruns only when a new ottMovies list instance arrives or kidsMode changes;
    // otherwise the cached filtered list is reused. The filter passes null as the third argument
    // to isKidsFriendly.
    val movies = remember(uiState.ottMovies, kidsMode) { uiState.ottMovies.filter { it.kidsSafe() } }
    val tvShows = remember(uiState.ottTvShows, kidsMode) { uiState.ottTvShows.filter { it.kidsSafe() } }
    val isLoading = uiState.isLoading
    val isSearching = uiState.isSearchingOtt
    // The query drives both the top bar and the list mode. A one-space query counts as non-empty
    // for the bar but stays below the two-character search threshold in ottDetailListContent.
    val searchQuery = uiState.ottSearchQuery
    val searchResults = uiState.ottSearchResults
    val moreFromOtt = uiState.moreFromOtt
    val trendingMovies = uiState.trendingMovies
    val trendingTv = uiState.trendingTv
    // Ids of the first ten trending movies and the first ten trending shows.
    val top10Ids = remember(trendingMovies, trendingTv) {
        (trendingMovies.take(10).map { it.tmdbID } +
            trendingTv.take(10).map { it.tmdbID }).toSet()
    }
    // Keys in this set are matched against TmdbMovie.watchlistKey in heroRow, not against tmdbID.
    val savedIds = uiState.savedIds

    // Loads the next page once the list is scrolled near its end.
    val listState = rememberLazyListState()
    // Reading layoutInfo inside derivedStateOf means readers recompose only when the Boolean
    // flips, not on every scroll frame. Example: with 30 items and last visible index 26, 26 >= 30
    // - 4 is true. With nothing laid out, lastOrNull is null, so the result is false.
    val shouldLoadMore by remember {
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { last ->
                last.index >= listState.layoutInfo.totalItemsCount - 4
            } == true
        }
    }
    // The effect is keyed on the Boolean, so onLoadMore runs once per false-to-true change, not
    // repeatedly while the list stays near its end. searchQuery is the value captured when the
    // effect last started, because the query is not a key.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore && searchQuery.isEmpty()) onLoadMore()
    }

    // Hero items: the first three movies and shows that have a backdrop, without duplicates.
    val heroItems = remember(movies, tvShows) {
        // Up to three movies and then up to three shows are collected, six at most. Entries
        // without a backdrop are dropped, and distinctBy keeps the first entry per tmdbID.
        // Example: movies [A without backdrop, B, C] and shows [D, E, B2], where B2 shares B's id,
        // give [B, C, D, E].
        buildList {
            for (movie in movies.take(3)) add(movie)
            for (movie in tvShows.take(3)) add(movie)
        }.filter { it.backdropPath != null }.take(6).distinctBy { it.tmdbID }
    }

    // The list is declared first and the top bar last, so the bar draws over the list at TopStart
    // and content scrolls beneath its gradient.
    Box(modifier.fillMaxSize().background(darkBg), contentAlignment = Alignment.TopStart) {
    // The full-screen spinner appears only while loading with both filtered lists empty. Cached
    // content stays visible during a refresh, but a catalog that the kids filter empties entirely
    // also shows the spinner while loading.
    if (isLoading && movies.isEmpty() && tvShows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = providerColor)
        }
    } else {
        // listState is the same object read by shouldLoadMore, which ties scrolling here to
        // onLoadMore. The save callback is adapted to pass movie.watchlistKey. The genre callback
        // maps a name to the first HomeSection whose title matches exactly, and an unmatched name
        // calls nothing.
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
            // The hero, the provider's movies and shows, its genre shelves and "More from", or the search results.
            ottDetailListContent(
                searchQuery, isSearching, searchResults, isTv, heroItems, movies, tvShows, uiState, providerColor, onMovieClick,
                top10Ids, onPosterLongClick, moreFromOtt, provider, reducedMotion, onPlayClick, { onToggleSave(it.watchlistKey) },
                savedIds, { name -> HomeSection.entries.firstOrNull { it.title == name }?.let(onGenreClick) }, this
            )
        }
    }

        // Top bar: back button, title or search field, and search icon
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // SpaceBetween with a weighted left group puts the back button and title or field on
            // the left, and the search icon at the far right only while search is inactive.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the left group all width the search icon does not use, so the
                // text field's fillMaxWidth stops before the icon.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back button always visible
                    IconButton(onClick = onBack) {
                        // The null contentDescription leaves the icon without a spoken label.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }

                    // Title or Search Field
                    if (searchQuery.isNotEmpty() || isSearching) {
                        // The field replaces the title when the query is non-empty or a search is
                        // running. Edits go straight to onSearchChange, and the list switches to
                        // search only at two characters: " " has length 1 and keeps browsing,
                        // while " a" has length 2 and switches to search.
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = onSearchChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp),
                            textStyle = MaterialTheme.typography.bodySmall,
                            placeholder = { Text("Search ${provider.name}...", color = Color.Black.copy(alpha = 0.6f)) },
                            leadingIcon = {
                                Icon(Icons.Default.Search, null, tint = Color.Black.copy(alpha = 0.7f))
                            },
                            trailingIcon = {
                                if (searchQuery.isNotEmpty()) {
                                    // Sending "" empties the query. Unless isSearching is still
                                    // true, the field then gives way to the provider title and
                                    // search icon.
                                    IconButton(onClick = { onSearchChange("") }) {
                                        Icon(Icons.Default.Close, null, tint = Color.Black.copy(alpha = 0.7f))
                                    }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(22.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color.Black.copy(alpha = 0.6f),
                                unfocusedContainerColor = Color.Black.copy(alpha = 0.6f),
                                cursorColor = providerColor,
                                focusedBorderColor = providerColor,
                                unfocusedBorderColor = Color.Transparent
                            )
                        )
                    } else {
                        // Browse mode title: the provider name in one line, with an ellipsis if it
                        // is too long.
                        Text(
                            provider.name,
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }

                // Search icon while no search is active
                if (searchQuery.isEmpty() && !isSearching) {
                    // A single space makes searchQuery non-empty, so the text field opens. Its
                    // length of 1 keeps the list in browse mode until the user types more.
                    IconButton(onClick = { onSearchChange(" ") }) {
                        Icon(Icons.Default.Search, null, tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Empty body. A reference such as ::noOpOnMovieClick matches a (TmdbMovie) -> Unit parameter.
 */
internal fun noOpOnMovieClick(it: TmdbMovie) {}

/**
 * Empty body that matches a (TmdbMovie) -> Unit long-click parameter.
 */
internal fun noOpOnPosterLongClick(it: TmdbMovie) {}

/**
 * Empty body that matches a (String) -> Unit genre-name parameter, such as the one
 * ottDetailListContent takes.
 */
internal fun noOpOnGenreClick(it: String) {}

/**
 * Empty body that matches a () -> Unit parameter.
 */
internal fun noOpAction() {}

/**
 * Empty body that matches a (String) -> Unit text-change parameter.
 */
internal fun noOpOnText(it: String) {}

// Reads the delegated shouldLoadMore state.
private fun readShouldLoadMore(shouldLoadMore: State<Boolean>): Boolean {
    // Reading .value inside a composition subscribes that composition to later changes of the
    // State.
    return shouldLoadMore.value
}

// True once the last visible item is within five items of the end of the list.
internal fun computeShouldLoadMore(listState: LazyListState): Boolean {
    // totalItemsCount includes every item added to the LazyColumn, headers and spinners too, not
    // just posters.
    val totalItems = listState.layoutInfo.totalItemsCount
    // With no visible items the index defaults to 0, so a short list can report true. Example:
    // with 3 items, 0 >= 3 - 5 holds.
    val lastVisibleIndex = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
    // The totalItems > 0 guard returns false for an empty list. Example: with 20 items and last
    // visible index 15, 15 >= 15 gives true.
    return totalItems > 0 && lastVisibleIndex >= totalItems - 5
}

/**
 * Not composable itself: it only appends items to the given LazyListScope, and list order follows
 * call order. A query of two or more characters selects search mode. Otherwise the browse order is
 * hero, movies, shows, nine genre shelves, the "More from" grid, its loading item, seven more
 * genre shelves, and the genre header and chips.
 */
internal fun ottDetailListContent(
    searchQuery: String,
    isSearching: Boolean,
    searchResults: List<TmdbMovie>,
    isTv: Boolean,
    heroItems: List<TmdbMovie>,
    movies: List<TmdbMovie>,
    tvShows: List<TmdbMovie>,
    uiState: MainUiState,
    providerColor: Color,
    onMovieClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long>,
    onPosterLongClick: (TmdbMovie) -> Unit,
    moreFromOtt: List<TmdbMovie>,
    provider: OttProvider,
    reducedMotion: Boolean,
    onPlayClick: (TmdbMovie) -> Unit,
    onToggleSave: (TmdbMovie) -> Unit,
    savedIds: Set<String>,
    onGenreClick: (String) -> Unit,
    lazyColumn: LazyListScope
) {
    // ── Search vs. browse routing ─────────────────────────────────────────
    if (searchQuery.length >= 2) {
        // Search mode: show a loading indicator, an empty state or a results grid.
        // Hero and shelves are skipped in search mode.
        if (isSearching) {
            // While searching, a single 200dp centered spinner is the only item, whatever
            // searchResults still holds.
            lazyColumn.item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = providerColor)
                }
            }
        } else if (searchResults.isEmpty()) {
            // The empty state is added only after searching has finished with no results.
            lazyColumn.item {
                ottSearchEmptyItem(provider)
            }
        } else {
            // Section header row for search results.
            lazyColumn.item {
                ottSearchResultsHeader(providerColor)
            }
            // Results are split into rows of 6 on TV and 3 otherwise, and each row becomes one
            // lazy item. Example: 10 results on a phone give rows of 3, 3, 3 and 1, so the last
            // row may be short.
            lazyColumn.items(searchResults.chunked(if (isTv) 6 else 3)) { rows ->
                ottPosterGridRow(rows, isTv, onMovieClick, onPosterLongClick)
            }
        }
    } else {
        // ── Hero carousel ─────────────────────────────────────────────────
        if (heroItems.isNotEmpty()) {
            // All hero titles share one lazy item, and paging happens inside it.
            lazyColumn.item {
                ottHeroItem(heroItems, reducedMotion, isTv, providerColor, onMovieClick, onPlayClick, onToggleSave, savedIds)
            }
        }

        // ── Movies shelf ──────────────────────────────────────────────────
        if (movies.isNotEmpty()) {
            // The header and the poster row are separate items, so each counts toward
            // totalItemsCount.
            lazyColumn.item {
                ottMoviesHeader(provider, providerColor)
            }
            lazyColumn.item {
                ottMoviesRow(movies, onMovieClick, top10Ids, onPosterLongClick)
            }
        }

        // ── TV shows shelf ────────────────────────────────────────────────
        if (tvShows.isNotEmpty()) {
            // The TV header appears only when the filtered tvShows list is non-empty.
            lazyColumn.item {
                ottTvShowsHeader(providerColor)
            }
            lazyColumn.item {
                ottTvShowsRow(tvShows, onMovieClick, top10Ids, onPosterLongClick)
            }
        }

        // ── Genre shelves ─────────────────────────────────────────────────
        ottGenreSection(lazyColumn, "Action", uiState.ottAction, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        // Shelves keep this fixed order, and each reads its own genre list from uiState. These
        // lists are not passed through the kids filter used for movies and tvShows.
        ottGenreSection(lazyColumn, "Crime", uiState.ottCrime, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Romance", uiState.ottRomance, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Thriller", uiState.ottThriller, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Horror", uiState.ottHorror, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Drama", uiState.ottDrama, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Adventure", uiState.ottAdventure, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Sci-Fi", uiState.ottScifi, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Animation", uiState.ottAnimation, providerColor, onMovieClick, top10Ids, onPosterLongClick)

        // ── More from OTT — infinite scroll grid ──────────────────────────
        if (moreFromOtt.isNotEmpty()) {
            lazyColumn.item {
                ottMoreFromHeader(provider, providerColor)
            }
            // The same 6-or-3 row chunking as search results. The extended shelves and genre chips
            // that follow still count toward the load-more threshold, so loading trips only near
            // the bottom of the whole list.
            lazyColumn.items(moreFromOtt.chunked(if (isTv) 6 else 3)) { rows ->
                ottPosterGridRow(rows, isTv, onMovieClick, onPosterLongClick)
            }
        }

        // ── Infinite-scroll loading indicator ─────────────────────────────
        if (uiState.isMoreFromOttLoading) {
            // Shown whenever the flag is set, between the grid and the extended shelves, not at
            // the bottom of the list.
            lazyColumn.item {
                ottMoreLoadingItem(providerColor)
            }
        }

        // ── Extended genre shelves ────────────────────────────────────────
        ottGenreSection(lazyColumn, "Comedy", uiState.ottComedy, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        // Extended shelves come after the "More from" grid and its loading item.
        ottGenreSection(lazyColumn, "Fantasy", uiState.ottFantasy, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Mystery", uiState.ottMystery, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Family", uiState.ottFamily, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Documentary", uiState.ottDocumentary, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "War", uiState.ottWar, providerColor, onMovieClick, top10Ids, onPosterLongClick)
        ottGenreSection(lazyColumn, "Music", uiState.ottMusic, providerColor, onMovieClick, top10Ids, onPosterLongClick)

        // ── Browse by Genre ───────────────────────────────────────────────
        lazyColumn.item {
            // The genre header and chips are added in every browse pass, even when all other
            // sections are empty.
            ottBrowseGenresHeader(providerColor)
        }
        lazyColumn.item {
            ottGenreChipsItem(onGenreClick)
        }
    }
}

// Item builders for the trending, TV show, "more from" and genre sections of
// the OTT detail screen, plus a loading indicator.
@Composable
fun trendingHeaderItem(provider: OttProvider, providerColor: Color, item: LazyItemScope) {
    // Section header with the provider's name in the title. It does not read the item parameter.
    ottSectionHeader("Trending Now on ${provider.name}", providerColor)
}

@Composable
fun trendingRowItem(
    movies: List<Movie>,
    onMovieClick: (Movie) -> Unit,
    top10Ids: Set<Int>,
    onPosterLongClick: (Movie) -> Unit,
    item: LazyItemScope
) {
    // The row pads 16dp at both ends and spaces cards 12dp apart. Badges compare movie.id against
    // an Int set, unlike the Long tmdbID sets used elsewhere in this file.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // take(15) caps the row at fifteen cards. A card whose id is in top10Ids gets a red "TOP
        // 10" badge.
        items(movies.take(15)) { movie ->
            ContentCard(
                movie = movie,
                onClick = { onMovieClick(movie) },
                badge = if (top10Ids.contains(movie.id)) "TOP 10" else null,
                badgeColor = Color(0xFFE53935),
                onLongClick = { onPosterLongClick(movie) }
            )
        }
    }
}

@Composable
fun tvShowsHeaderItem(providerColor: Color, item: LazyItemScope) {
    ottSectionHeader("TV Shows", providerColor)
}

@Composable
fun tvShowsRowItem(
    tvShows: List<Movie>,
    onMovieClick: (Movie) -> Unit,
    top10Ids: Set<Int>,
    onPosterLongClick: (Movie) -> Unit,
    item: LazyItemScope
) {
    // Same layout as the trending row, but each card is marked with isTV = true.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Capped at fifteen shows, with the same top-ten badge rule as the trending row.
        items(tvShows.take(15)) { movie ->
            ContentCard(
                movie = movie,
                onClick = { onMovieClick(movie) },
                isTV = true,
                badge = if (top10Ids.contains(movie.id)) "TOP 10" else null,
                badgeColor = Color(0xFFE53935),
                onLongClick = { onPosterLongClick(movie) }
            )
        }
    }
}

@Composable
fun moreFromHeaderItem(provider: OttProvider, providerColor: Color, item: LazyItemScope) {
    // Section header naming the provider for the "More from" grid.
    ottSectionHeader("More from ${provider.name}", providerColor)
}

@Composable
fun loadingItem(providerColor: Color, item: LazyItemScope) {
    // The spinner sits in a full-width padded box, so it takes one list row centered horizontally.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // 32dp spinner tinted with the provider color.
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = providerColor
        )
    }
}

@Composable
fun genreHeaderItem(providerColor: Color, item: LazyItemScope) {
    // Fixed title for the genre browsing section.
    ottSectionHeader("Browse by Genre", providerColor)
}

/**
 * Genre selector row for OTT screens
 */
@Composable
fun GenreRow(onGenreClick: (Int) -> Unit) {
    // Horizontally scrolling chips with 8dp gaps, padded 16dp at the sides and 8dp above and
    // below.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only sections with a non-null genreId become chips, which is what the !! in onClick
        // relies on. selected is always false, so chips always use the unselected container color.
        items(HomeSection.entries.filter { it.genreId != null }) { section ->
            FilterChip(
                selected = false,
                onClick = { onGenreClick(section.genreId!!) },
                label = {
                    Text(
                        text = section.title,
                        fontSize = 12.sp
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color(0xFF252525),
                    labelColor = Color.White,
                    iconColor = Color.White,
                    selectedContainerColor = Color(0xFF29B6F6),
                    selectedLabelColor = Color.White,
                    selectedLeadingIconColor = Color.White
                )
            )
        }
    }
}

/**
 * Search placeholder text
 */
@Composable
fun SearchPlaceholder(provider: OttProvider) {
    // Placeholder text naming the provider, in white at 60% alpha.
    Text(
        text = "Search in ${provider.name}...",
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 14.sp
    )
}

/**
 * Clear search action
 */
@Composable
fun ClearSearchButton(
    searchQuery: String,
    onSearchChange: (String) -> Unit
) {
    // The button appears only while there is text, and clicking it sends "" to clear the query.
    if (searchQuery.isNotEmpty()) {
        IconButton(
            onClick = { onSearchChange("") }
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Clear",
                tint = Color.White
            )
        }
    }
}

/**
 * Open search action; a single-space query marks the search as active
 */
@Composable
fun OpenSearchButton(onSearchChange: (String) -> Unit) {
    // Sends a one-space query, which opens the search field without reaching the two-character
    // search threshold.
    IconButton(
        onClick = { onSearchChange(" ") }
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = "Search",
            tint = Color.White
        )
    }
}

// Hero banner: a backdrop, the title or logo, the year, rating and genres, the overview
// and the play and save buttons.
@Composable
fun OttHeroItem(
    movie: TmdbMovie,
    providerColor: Color,
    onClick: () -> Unit,
    onPlayClick: (TmdbMovie) -> Unit = {},
    onToggleSave: (String) -> Unit,
    isSaved: Boolean,
    isTv: Boolean = false
) {
    // A null or blank displayYear leaves the year out of the meta line.
    val year = movie.displayYear?.takeIf { it.isNotBlank() } ?: ""

    // One decimal place with Locale.US keeps a dot as the separator, so 7.46 becomes "7.5". A null
    // voteAverage gives "".
    val rating = movie.voteAverage?.let { "%.1f".format(Locale.US, it) } ?: ""

    // A blank result leaves the genre segment, and the separator before it, out of the meta line.
    val genresText = movie.getMovieGenreNames(3)

    // fillMaxSize fills the pager page, so the whole banner area opens the title on click.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // The backdrop URL is the base URL plus backdropPath. heroItems were filtered to entries
        // with a non-null backdrop before reaching heroRow.
        AsyncImage(
            model = "https://image.tmdb.org/t/p/w780" + movie.backdropPath,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The gradient stays transparent for the first 60px, then darkens toward 0xEE over the
        // page's near-black, so the text below stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xEE050508)
                        ),
                        startY = 60f
                    )
                )
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(if (isTv) 32.dp else 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both states are keyed on tmdbID, so a different title starts with no logo and the
            // loading flag set.
            var ottLogoUrl by remember(movie.tmdbID) { mutableStateOf<String?>(null) }
            var isLoadingLogo by remember(movie.tmdbID) { mutableStateOf(true) }

            // Reruns for each tmdbID and is cancelled if this page leaves composition.
            // isLoadingLogo goes false once resolveLogo returns.
            LaunchedEffect(movie.tmdbID) {
                isLoadingLogo = true
                ottLogoUrl = ContentLogoResolver.resolveLogo(
                    movie.tmdbID.toString(),
                    movie.isTv,
                    movie.externalIds?.imdbId
                )
                isLoadingLogo = false
            }

            // Logo when one is resolved and titles are hidden; a placeholder while it loads.
            if (!ottLogoUrl.isNullOrBlank() &&
                !UserDataStore.showContentTitles
            ) {
                // Logo image capped at 56dp high on phones (76dp on TV) and 65% or 70% of the
                // width, aligned left.
                AsyncImage(
                    model = ottLogoUrl,
                    contentDescription = movie.displayTitle,
                    modifier = Modifier
                        .height(if (isTv) 76.dp else 56.dp)
                        .fillMaxWidth(if (isTv) 0.70f else 0.65f)
                        .padding(vertical = 2.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit
                )
            } else if (!UserDataStore.showContentTitles && isLoadingLogo) {
                // While titles are hidden and the logo lookup is still running, an empty spacer of
                // the logo's height keeps the layout from jumping. Once the lookup ends with no
                // logo, the text title is shown.
                Spacer(modifier = Modifier.height(if (isTv) 76.dp else 56.dp))
            } else {
                // Text title used when titles are enabled, or when no logo was found. It wraps to
                // two lines before the ellipsis.
                Text(
                    text = movie.displayTitle,
                    color = Color.White,
                    fontSize = if (isTv) 32.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(4.dp))

            // Meta line. Example: year "2021", rating "7.5" and genres G give "2021   7.5   G".
            // With no year it gives "7.5   G", and with neither year nor rating just "G", with no
            // leading gap.
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(year)
                    }
                    // The gap between year and rating is added only when both are present.
                    if (year.isNotEmpty() && rating.isNotEmpty()) append("   ")
                    withStyle(
                        SpanStyle(
                            color = providerColor,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(rating)
                    }
                    if (genresText.isNotBlank()) {
                        // The gap before genres is added when either year or rating was written.
                        if (year.isNotEmpty() || rating.isNotEmpty()) append("   ")
                        withStyle(
                            SpanStyle(
                                color = Color.White.copy(alpha = 0.72f),
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Light
                            )
                        ) {
                            append(genresText)
                        }
                    }
                },
                fontSize = if (isTv) 16.sp else 13.sp
            )

            // The overview and its 6dp spacer are both skipped when the overview is null or blank.
            // The text is capped at two lines and 92% of the width.
            movie.overview?.takeIf { it.isNotBlank() }?.let { overview ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = overview,
                    color = Color.White.copy(alpha = 0.84f),
                    fontSize = if (isTv) 15.sp else 12.sp,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(0.92f),
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(if (isTv) 16.dp else 8.dp))

            // The theme only changes the save button's background; text on both buttons stays
            // white.
            val isDarkTheme = isSystemInDarkTheme()
            val buttonTextColor = Color.White
            Row(
                modifier = Modifier
                    .wrapContentWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Play uses the provider color and passes the whole movie to onPlayClick.
                Button(
                    onClick = { onPlayClick(movie) },
                    modifier = Modifier.height(if (isTv) 52.dp else 40.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = providerColor,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = "Play",
                        fontSize = if (isTv) 16.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Passes tmdbID as a string. heroRow's wrapper ignores that argument and calls its
                // own onToggleSave with the movie.
                Button(
                    onClick = { onToggleSave(movie.tmdbID.toString()) },
                    modifier = Modifier.height(if (isTv) 52.dp else 40.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isDarkTheme) Color(0x992B2B36) else Color(0x22000000),
                        contentColor = buttonTextColor
                    ),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    // The label reflects the isSaved flag from the caller. The button does not
                    // change it locally.
                    Text(
                        text = if (isSaved) "Saved" else "My List",
                        color = buttonTextColor,
                        fontSize = if (isTv) 16.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The drawable follows movie.isTv, meaning whether the title is a show. The isTv parameter
        // only sets the padding and size for the TV layout.
        Icon(
            painter = painterResource(id = if (movie.isTv) R.drawable.ic_cb_tv_show else R.drawable.ic_cb_movie),
            contentDescription = if (movie.isTv) "TV Show" else "Movie",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = if (isTv) 48.dp else 16.dp, bottom = if (isTv) 28.dp else 24.dp)
                .size(if (isTv) 26.dp else 22.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )

    }
}

@Composable
private fun ottSectionHeader(title: String, color: Color) {
    // Header row: a bar glyph in the accent color, then the white title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The "|" glyph in the section color is the accent mark before each title.
        Text(
            text      = "|",
            color     = color,
            fontSize  = 22.sp,
            fontWeight = FontWeight.Black,
            modifier  = Modifier.padding(end = 8.dp)
        )
        Text(
            text      = title,
            color     = Color.White,
            fontSize  = 19.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Takes title first and color second, the reverse of the overload below, so argument types select
 * the overload.
 */
private fun LazyListScope.ottGenreSection(
    title: String,
    list: List<TmdbMovie>,
    color: Color,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onPosterLongClick: (TmdbMovie) -> Unit = {}
) {
    // An empty list adds nothing, not even a header, so the list keeps no empty shelves.
    if (list.isEmpty()) return

    // Header and row are separate items, adding two to totalItemsCount.
    item { ottSectionHeader(title, color) }
    item { ottGenreSectionItems(list, onClick, top10Ids, onPosterLongClick) }
}

// Adds a titled, horizontally scrolling row of poster cards to a lazy list.
private fun LazyListScope.ottGenreSection(
    title: String,
    color: Color,
    list: List<TmdbMovie>,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onPosterLongClick: ((TmdbMovie) -> Unit)? = null
) {
    // Unlike the overload above, this one adds a header even when the list is empty.
    item {
        ottSectionHeader(title, color)
    }
    item {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every entry becomes a card, with no cap like the take(15) in the trending rows.
            items(list) { movie ->
                ottPosterCard(movie, onClick, top10Ids, onPosterLongClick)
            }
        }
    }
}

@Composable
private fun ottPosterCard(
    movie: TmdbMovie,
    onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long> = emptySet(),
    onLongClick: ((TmdbMovie) -> Unit)? = null
) {
    // A long-click lambda is always passed, and with a null onLongClick the safe call does
    // nothing. The top-ten mark is set by tmdbID membership.
    PosterCard(
        movie,
        { onClick(movie) },
        { onLongClick?.invoke(movie) },
        isTop10 = top10Ids.contains(movie.tmdbID)
    )
}

private fun LazyListScope.noContentItem(provider: OttProvider) {
    // One 200dp padded item with centered white text naming the provider.
    item {
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp).padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "This content is unavailable on ${provider.name}",
                color = Color.White, textAlign = TextAlign.Center
            )
        }
    }
}

private fun LazyListScope.searchResultsHeader(providerColor: Color) {
    // A single header item titled "Search Results" in the provider color.
    item {
        ottSectionHeader("Search Results", providerColor)
    }
}

private fun LazyListScope.heroRow(
    heroItems: List<com.lanrelin.plus.data.TmdbMovie>,
    reducedMotion: Boolean,
    isTv: Boolean,
    providerColor: Color,
    onMovieClick: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    onPlayClick: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    onToggleSave: (com.lanrelin.plus.data.TmdbMovie) -> Unit,
    savedIds: Set<String>
) {
    item {
        // The page count lambda reads heroItems.size, so the pager always has one page per hero
        // title.
        val pagerState = rememberPagerState(pageCount = { heroItems.size })
        // Keyed on pagerState and reducedMotion, so a change of either cancels the loop. No loop
        // starts under reduced motion or with fewer than two titles.
        androidx.compose.runtime.LaunchedEffect(pagerState, reducedMotion) {
            // Auto-advance the hero carousel unless reduced motion is requested
            if (reducedMotion || heroItems.size <= 1) return@LaunchedEffect
            // Every 5000ms the pager moves one page forward, wrapping to the start. With 3 items
            // on page 2, (2 + 1) % 3 = 0. After a manual swipe, the next advance starts from the
            // page the user left.
            while (true) {
                delay(5000)
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % heroItems.size)
            }
        }

        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The banner is 450dp high on TV and 360dp elsewhere. OttHeroItem fills that height.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().height(if (isTv) 450.dp else 360.dp)
            ) { page ->
                val m = heroItems[page]
                // Remembered per movie and callback, so each page keeps the same click lambda
                // across recompositions.
                val onClick = androidx.compose.runtime.remember(onMovieClick, m) { { onMovieClick(m) } }
                // isSaved checks the movie's watchlistKey against savedIds. Save toggles go
                // through onToggleSave with the movie, not the tmdbID string OttHeroItem supplies.
                OttHeroItem(
                    movie = m, providerColor = providerColor, onClick = onClick,
                    onPlayClick = onPlayClick, onToggleSave = { onToggleSave(m) },
                    isSaved = m.watchlistKey in savedIds, isTv = isTv
                )
            }
        }
    }
}
