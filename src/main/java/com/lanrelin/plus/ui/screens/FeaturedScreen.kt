/*
 * Shows a grid of featured titles that the user can narrow with filter tabs or replace with search
 * results. Each load, whether initial, per keystroke or on clearing the search, fetches from
 * ImdbFeaturedRepository, sorts by date string descending and stores the result in rawItems. A
 * remembered filter derives filteredItems from rawItems and the selected tab, and the grid renders
 * that. All loads share one isLoading flag, so the spinner shows while any fetch is running and
 * the last one to finish decides the list.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.ImdbFeaturedRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Back and movie clicks go to the caller; isTv only changes the grid's column count, not which
 * items are fetched or shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeaturedScreen(
    onBack: () -> Unit,
    onMovieClick: (TmdbMovie) -> Unit,
    isTv: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Holds the list as last fetched and sorted; the tab filter never alters it, so switching tabs
    // needs no new fetch.
    var rawItems by remember { mutableStateOf<List<TmdbMovie>>(emptyList()) }
    // Starts true so the spinner, not the "No featured items" message, shows before the first
    // fetch completes.
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }
    var showSearchInput by remember { mutableStateOf(false) }
    // Compared against the literal labels in filterCategories, so renaming a label here or there
    // without the other breaks its filter branch.
    var selectedFilter by remember { mutableStateOf("All") } // All, Movies, TV Shows, Latest
    val scope = rememberCoroutineScope()
    // Keeps only the newest search coroutine so the next keystroke can cancel it before it
    // overwrites rawItems with stale results.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    val accentColor = MaterialTheme.colorScheme.primary

    // Any label without its own branch below falls to the else case and shows rawItems unchanged.
    val filterCategories = listOf("All", "Movies", "TV Shows", "Latest")

    // Preload items immediately when screen enters composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition, not on recomposition; the
        // key falls back from releaseDate to firstAirDate to the id, and all three are compared as
        // strings, e.g. "2024-01-05" sorts above "2023-12-31".
        isLoading = true
        val fetched = ImdbFeaturedRepository.getFeaturedContent(100)
        // Sort by release date descending
        rawItems = fetched.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
        isLoading = false
    }

    // Filtered items based on selected filter
    val filteredItems = remember(rawItems, selectedFilter) {
        // Recomputed only when rawItems or selectedFilter changes. The Movies and TV Shows
        // conditions are exact complements, so each item lands in exactly one of them. Latest uses
        // the same key that already ordered rawItems, so its order matches All.
        when (selectedFilter) {
            "Movies" -> rawItems.filter { !it.isTv && it.mediaType != "tv" }
            "TV Shows" -> rawItems.filter { it.isTv || it.mediaType == "tv" }
            "Latest" -> rawItems.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
            else -> rawItems
        }
    }

    Scaffold(
        modifier = modifier,
        containerColor = Color(0xFF0A0A10),
        topBar = {
            TopAppBar(
                title = {
                    if (showSearchInput) {
                        // Every change of text starts a new fetch with no delay; the previous
                        // search job is cancelled first.
                        TextField(
                            value = searchQuery,
                            onValueChange = { query ->
                                searchQuery = query
                                searchJob?.cancel()
                                searchJob = scope.launch {
                                    isLoading = true
                                    // A blank query, including spaces only, reloads the featured
                                    // list instead of searching.
                                    val fetched = if (query.isBlank()) {
                                        ImdbFeaturedRepository.getFeaturedContent(100)
                                    } else {
                                        ImdbFeaturedRepository.searchImdbTitles(query)
                                    }
                                    rawItems = fetched.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
                                    isLoading = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search", color = Color.Gray) },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = accentColor,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                    } else {
                        Text(
                            text = "Add-ons",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (showSearchInput) {
                                // While searching, the back arrow closes the field, clears the
                                // query and reloads the featured list; it only calls onBack when
                                // the search field is closed.
                                showSearchInput = false
                                searchQuery = ""
                                // This reload is launched without going through searchJob, so it
                                // is not cancelled by a later keystroke.
                                scope.launch {
                                    isLoading = true
                                    val fetched = ImdbFeaturedRepository.getFeaturedContent(100)
                                    rawItems = fetched.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
                                    isLoading = false
                                }
                            } else {
                                onBack()
                            }
                        }
                    ) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (!showSearchInput) {
                        // Opening the field changes only the title slot; rawItems stays as it was
                        // until the user types.
                        IconButton(onClick = { showSearchInput = true }) {
                            Icon(Icons.Default.Search, contentDescription = null)
                        }
                    } else if (searchQuery.isNotEmpty()) {
                        // Shown only when the field is open and has text; it clears the query and
                        // reloads the featured list but leaves the field open.
                        IconButton(onClick = {
                            searchQuery = ""
                            scope.launch {
                                isLoading = true
                                val fetched = ImdbFeaturedRepository.getFeaturedContent(100)
                                rawItems = fetched.sortedByDescending { it.releaseDate ?: it.firstAirDate ?: it.tmdbID.toString() }
                                isLoading = false
                            }
                        }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0C0C14)
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Filter Tabs
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Uses indices over the four labels; the selected tab is tinted with the theme's
                // primary colour and the others are grey.
                items(filterCategories.size) { index ->
                    val cat = filterCategories[index]
                    val isSelected = selectedFilter == cat
                    TextButton(
                        onClick = { selectedFilter = cat },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = if (isSelected) accentColor else Color.Gray
                        )
                    ) {
                        Text(cat)
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // Loading takes priority, so any earlier results stay hidden until the current
                // fetch finishes.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = accentColor)
                    }
                } else if (filteredItems.isEmpty()) {
                    // Also reached when the fetch succeeded but the selected tab matches nothing,
                    // e.g. TV Shows over a list containing only movies.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The message depends on the query and not the tab, so an empty tab
                        // outside search reads as no featured items.
                        Text(
                            text = if (searchQuery.isNotBlank()) "No matches found for \"$searchQuery\"" else "No featured items available.",
                            color = Color.Gray,
                            fontSize = 15.sp
                        )
                    }
                } else {
                    // Six fixed columns on TV and three elsewhere, while each card keeps its fixed
                    // 110 by 160 dp size.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isTv) 6 else 3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Lazy grid keys must be unique, so filteredItems must not contain two
                        // entries with the same tmdbID; the prefix keeps these keys apart from any
                        // other key scheme.
                        items(
                            count = filteredItems.size,
                            key = { index -> "featured_page_${filteredItems[index].tmdbID}" }
                        ) { index ->
                            val item = filteredItems[index]
                            // The card receives the item from this filtered index, and a click
                            // hands that same object to onMovieClick.
                            TmdbMovieCard(
                                movie = item,
                                itemWidth = 110.dp,
                                itemHeight = 160.dp,
                                onClick = { onMovieClick(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}
