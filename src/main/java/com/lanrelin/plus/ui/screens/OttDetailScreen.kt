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
    // Falls back to the theme's primary colour when provider.color is not a format parseColor
    // accepts, instead of letting the exception escape composition.
    val providerColor = try {
        Color(android.graphics.Color.parseColor(provider.color))
    } catch (e: Exception) { MaterialTheme.colorScheme.primary }
    val darkBg = Color(0xFF050508)

    // Keep only the kids-friendly titles of the provider catalog.
    fun TmdbMovie.kidsSafe(): Boolean =
        UserDataStore.isKidsFriendly(genreIds, genres?.map { it.name }, null, isJapaneseOrigin())
    val kidsMode = UserDataStore.isKidsMode()
    // kidsMode is a key so the filtered lists are rebuilt when the mode changes, not only when the
    // catalog does.
    val movies = remember(uiState.ottMovies, kidsMode) { uiState.ottMovies.filter { it.kidsSafe() } }
    val tvShows = remember(uiState.ottTvShows, kidsMode) { uiState.ottTvShows.filter { it.kidsSafe() } }
    val isLoading = uiState.isLoading
    val isSearching = uiState.isSearchingOtt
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
    val savedIds = uiState.savedIds

    // Loads the next page once the list is scrolled near its end.
    val listState = rememberLazyListState()
    val shouldLoadMore by remember {
        derivedStateOf {
            // True once the last visible item is within four of the end. For example, with 20
            // items this happens when index 16 is visible. An empty or unlaid-out list gives no
            // last item and so false.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { last ->
                last.index >= listState.layoutInfo.totalItemsCount - 4
            } == true
        }
    }
    // The effect is keyed on the boolean, so it runs only when the value flips. Staying near the
    // end calls onLoadMore once, and it fires again only after new items push the end away and the
    // list is scrolled back down. Paging is skipped while a query is set.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore && searchQuery.isEmpty()) onLoadMore()
    }

    // Hero items: the first three movies and shows that have a backdrop, without duplicates.
    val heroItems = remember(movies, tvShows) {
        // Only the first three of each list are considered before the backdrop filter, so fewer
        // than six heroes remain when some of those lack a backdrop.
        buildList {
            for (movie in movies.take(3)) add(movie)
            for (movie in tvShows.take(3)) add(movie)
        }.filter { it.backdropPath != null }.take(6).distinctBy { it.tmdbID }
    }

    // The top bar is declared after the list in this Box, so it draws over the scrolled content.
    // Its gradient keeps the bar readable over posters.
    Box(modifier.fillMaxSize().background(darkBg), contentAlignment = Alignment.TopStart) {
    // The spinner shows only while nothing is left after filtering. Once any movie or show exists,
    // the list stays visible during a refresh.
    if (isLoading && movies.isEmpty() && tvShows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = providerColor)
        }
    } else {
        // The bottom padding lets the last row scroll clear of the screen edge.
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
            // Search results while a query is active.
            if (isSearching || searchQuery.isNotEmpty()) {
                item {
                    Text(
                        "Search Results",
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // "No results" waits until the search has finished. While it is running with
                // nothing yet, this branch adds no rows.
                if (searchResults.isEmpty() && !isSearching) {
                    item {
                        Box(Modifier.fillMaxWidth().height(180.dp).padding(horizontal = 20.dp),
                            contentAlignment = Alignment.Center) {
                            Text("No results found", color = Color.Gray)
                        }
                    }
                } else {
                    // Results are laid out three per row, so 7 results give rows of 3, 3 and 1.
                    items(searchResults.chunked(3)) { rowMovies ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            rowMovies.forEach { movie ->
                                MovieCard(movie, onClick = { onMovieClick(movie) }, onLongClick = { onPosterLongClick(movie) })
                            }
                            // Fills the empty slots of a short last row so SpaceEvenly spreads its
                            // cards like those of a full row. The 1-card row above gets two
                            // spacers.
                            repeat(3 - rowMovies.size) { Spacer(Modifier.width(108.dp)) }
                        }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            } else {
                // Movies row
                if (movies.isNotEmpty()) {
                    item { MovieRow("Platform Movies", movies, onMovieClick, onPosterLongClick) }
                }
                // More from the provider
                if (moreFromOtt.isNotEmpty()) {
                    item { MoreFromOttSection(provider.name, moreFromOtt, providerColor, onMovieClick) }
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back button always visible
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }

                    // Title or Search Field
                    if (searchQuery.isNotEmpty() || isSearching) {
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
                                    // Clearing the text leaves search mode only once isSearching
                                    // is also false. Until then the field stays visible.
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
                    // A single space makes the query non-empty, which switches the top bar to the
                    // search field and the list to the search-results branch. The field then
                    // starts out holding that space.
                    IconButton(onClick = { onSearchChange(" ") }) {
                        Icon(Icons.Default.Search, null, tint = Color.White)
                    }
                }
            }
        }
    }
}
