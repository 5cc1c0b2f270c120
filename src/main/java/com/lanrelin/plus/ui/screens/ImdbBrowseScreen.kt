/*
 * Shows a browsable poster grid of titles from ImdbFeaturedRepository, with a search field,
 * category chips and a sort menu. loadData is the only path that fetches data. It fills rawItems
 * with either featured content or search results, sorted by rating. filteredItems is derived from
 * rawItems, selectedFilter and sortMode, so changing a chip or the sort order regroups the list
 * already held without fetching again. A new load cancels any load still running before it starts.
 * isLoading drives a full-screen spinner, while isRefreshing drives the pull-to-refresh indicator
 * for forced reloads.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.ImdbFeaturedRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * title is shown in the bar only while search is closed. initialFilter seeds selectedFilter at
 * first composition only, because the remember call has no keys and ignores later values. isTv
 * changes only the column count, not which items are shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImdbBrowseScreen(
    title: String,
    initialFilter: String = "All",
    onBack: () -> Unit,
    onMovieClick: (TmdbMovie) -> Unit,
    isTv: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Holds the last load result, already sorted by rating descending. Chips and sort modes work
    // on this list instead of refetching.
    var rawItems by remember { mutableStateOf<List<TmdbMovie>>(emptyList()) }
    // Starts true so the spinner covers the screen until the first load finishes.
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showSearchInput by remember { mutableStateOf(false) }
    var selectedFilter by remember { mutableStateOf(initialFilter) }
    var sortMode by remember { mutableStateOf(ImdbSortMode.DEFAULT) }
    var showSortMenu by remember { mutableStateOf(false) }
    // Kept in state so the next loadData call can cancel this job before launching its own.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val primaryColor = MaterialTheme.colorScheme.primary

    // These strings are matched literally in the when inside filteredItems. A name changed here
    // but not there falls into the else branch and shows every item.
    val filterCategories = listOf("All", "Movies", "TV Shows", "Top Rated", "Latest")

    // A blank query requests featured content with the arguments 100 and force. A non-blank query
    // searches instead and ignores force. Either result is sorted by rating before it replaces
    // rawItems.
    fun loadData(force: Boolean = false) {
        loadJob?.cancel()
        loadJob = scope.launch {
            // A normal load swaps the grid for the spinner. A forced load keeps the grid visible
            // under the refresh indicator.
            if (!force) isLoading = true else isRefreshing = true
            rawItems = if (searchQuery.isBlank()) {
                ImdbFeaturedRepository.getFeaturedContent(100, force)
            } else {
                ImdbFeaturedRepository.searchImdbTitles(searchQuery)
            }.sortedByDescending { it.voteAverage ?: 0.0 }
            isLoading = false
            isRefreshing = false
        }
    }

    // The Unit key runs the first load once, when the screen enters composition.
    LaunchedEffect(Unit) {
        loadData()
    }

    // searchQuery is not a key here because a query change reaches this block through a new
    // rawItems. For Latest, a title with neither date falls back to its tmdbID as a string, and
    // comparison is by characters, so "550" ranks above "2023-05-01" because '5' > '2'. Top Rated
    // keeps 8.0 but drops 7.9 and unrated titles. A title counts as TV if isTv is true or
    // mediaType is "tv"; Movies takes everything else.
    val filteredItems = remember(rawItems, selectedFilter, sortMode) {
        val filtered = when (selectedFilter) {
            "Movies" -> rawItems.filter { it.isTv != true && it.mediaType != "tv" }
            "TV Shows" -> rawItems.filter { it.isTv == true || it.mediaType == "tv" }
            "Top Rated" -> rawItems.filter { (it.voteAverage ?: 0.0) >= 8.0 }
            "Latest" -> rawItems.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
            else -> rawItems
        }
        // DEFAULT keeps the order the filter produced: rating order from loadData, or date order
        // under Latest. Every other mode replaces that order. The descending sorts are stable, so
        // ties keep their previous order.
        when (sortMode) {
            ImdbSortMode.DEFAULT -> filtered
            ImdbSortMode.RATING -> filtered.sortedByDescending { it.voteAverage ?: 0.0 }
            // Titles with no date map to "", which sorts after any non-empty date string when
            // descending.
            ImdbSortMode.YEAR -> filtered.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: "" }
            ImdbSortMode.TITLE -> filtered.sortedBy { it.displayTitle }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    if (!showSearchInput) {
                        Text(title, color = Color.White, fontWeight = FontWeight.Bold)
                    } else {
                        // Every keystroke reloads. The previous search job is cancelled first.
                        // Erasing the text down to blank brings back the featured list.
                        TextField(
                            value = searchQuery,
                            onValueChange = {
                                searchQuery = it
                                loadData()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search titles...", color = Color.Gray) },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = primaryColor,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (showSearchInput) {
                            // Closing search also clears the query and reloads, so the grid does
                            // not keep showing search results under the plain title.
                            showSearchInput = false
                            searchQuery = ""
                            loadData()
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                actions = {
                    Box {
                        // The icon and the menu share a Box so the DropdownMenu opens anchored to
                        // this button.
                        IconButton(onClick = { showSortMenu = true }) {
                            Icon(Icons.Default.FilterList, contentDescription = "Sort", tint = primaryColor)
                        }
                        DropdownMenu(
                            expanded = showSortMenu,
                            onDismissRequest = { showSortMenu = false }
                        ) {
                            // Each item sets the mode and closes the menu. The check icon marks
                            // whichever mode is current.
                            DropdownMenuItem(
                                text = { Text("Default") },
                                onClick = { sortMode = ImdbSortMode.DEFAULT; showSortMenu = false },
                                leadingIcon = { if (sortMode == ImdbSortMode.DEFAULT) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = { Text("Highest Rating") },
                                onClick = { sortMode = ImdbSortMode.RATING; showSortMenu = false },
                                leadingIcon = { if (sortMode == ImdbSortMode.RATING) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = { Text("Release Year") },
                                onClick = { sortMode = ImdbSortMode.YEAR; showSortMenu = false },
                                leadingIcon = { if (sortMode == ImdbSortMode.YEAR) Icon(Icons.Default.Check, null) }
                            )
                            DropdownMenuItem(
                                text = { Text("Alphabetical") },
                                onClick = { sortMode = ImdbSortMode.TITLE; showSortMenu = false },
                                leadingIcon = { if (sortMode == ImdbSortMode.TITLE) Icon(Icons.Default.Check, null) }
                            )
                        }
                    }
                    if (!showSearchInput) {
                        // Opening search only shows the text field. No load happens until the user
                        // types.
                        IconButton(onClick = { showSearchInput = true }) {
                            Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
                        }
                    } else if (searchQuery.isNotEmpty()) {
                        // Clearing keeps the field open but empties the query and reloads the
                        // featured list.
                        IconButton(onClick = {
                            searchQuery = ""
                            loadData()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear", tint = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0C0C14)
                )
            )
        },
        containerColor = Color(0xFF0A0A10)
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { loadData(force = true) },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping a chip changes only selectedFilter, which recomputes filteredItems
                    // without any network call.
                    items(filterCategories) { category ->
                        val isSelected = selectedFilter == category
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = if (isSelected) primaryColor else Color(0xFF1C1C26),
                            onClick = { selectedFilter = category }
                        ) {
                            Text(
                                text = category,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    // The spinner also appears on every search keystroke, since each call to
                    // loadData without force sets isLoading again.
                    if (isLoading) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = primaryColor)
                        }
                    } else if (filteredItems.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = if (searchQuery.isNotBlank()) "No matches found for \"$searchQuery\"" else "No items available.",
                                color = Color.Gray,
                                fontSize = 15.sp
                            )
                        }
                    } else {
                        // Six columns when isTv is set, three otherwise.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (isTv) 6 else 3),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            items(
                                filteredItems,
                                key = { item -> "imdb_browse_${item.tmdbID}" }
                            ) { item ->
                                val imageUrl = if (!item.posterPath.isNullOrBlank()) {
                                    "https://image.tmdb.org/t/p/w342${item.posterPath}"
                                } else {
                                    // With a null model, AsyncImage draws nothing and the dark
                                    // background of the box shows instead.
                                    null
                                }

                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onMovieClick(item) },
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(0.66f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Color(0xFF1A1A24))
                                    ) {
                                        AsyncImage(
                                            model = imageUrl,
                                            contentDescription = item.displayTitle,
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }

                                    // A single ellipsized line keeps every cell the same height,
                                    // so the rows of the grid stay aligned.
                                    Text(
                                        text = item.displayTitle,
                                        color = Color.LightGray,
                                        fontSize = 12.sp,
                                        lineHeight = 15.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
