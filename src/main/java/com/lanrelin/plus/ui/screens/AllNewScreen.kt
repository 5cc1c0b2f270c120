/*
 * Shows a full-screen grid of titles from the given list that have already been released, newest
 * first. The screen captures today's date once, then filters and sorts the list again only when a
 * new list comes in. It shows either an empty-state message or a lazy grid, and each cell gets the
 * whole sorted list plus its index through NewReleaseItemContent. The back button in the top bar
 * calls onBack.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.TmdbMovie
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllNewScreen(
    movies: List<TmdbMovie>,
    onMovieClick: (TmdbMovie) -> Unit,
    onPosterLongClick: (TmdbMovie) -> Unit = {},
    onBack: () -> Unit,
    isTv: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The remember has no key, so this cutoff stays at the day of first composition and is not
    // recalculated on recomposition.
    val todayStr = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    // Only titles already released (ISO dates compare lexicographically), newest first
    val sortedNewContent = remember(movies) {
        // The sort uses the same date as the filter, releaseDate first, so the empty-string
        // fallback is never reached for an item that passed the filter.
        movies
            .filter { movie ->
                val date = movie.releaseDate ?: movie.firstAirDate
                // A non-null releaseDate wins even when it is blank, so firstAirDate is then never
                // checked and the item is dropped. The literal text "null" counts as no date.
                date != null && date.isNotBlank() && date != "null" && date <= todayStr
            }
            .sortedByDescending { it.releaseDate ?: it.firstAirDate ?: "" }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("New Releases", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0C0C14)
                )
            )
        },
        containerColor = Color(0xFF0A0A10)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // This branch also covers an empty input list, not only lists where every title is
            // unreleased.
            if (sortedNewContent.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No new releases found.", color = Color.Gray)
                }
            } else {
                // Uses five fixed columns on TV and three on other devices.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isTv) 5 else 3),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys pair mediaType with tmdbID, so a movie and a show with the same id stay
                    // distinct. The same pair appearing twice would give a duplicate key, and lazy
                    // grid keys must be unique.
                    items(
                        count = sortedNewContent.size,
                        key = { index -> "${sortedNewContent[index].mediaType}_${sortedNewContent[index].tmdbID}" }
                    ) { index ->
                        NewReleaseItemContent(
                            movies = sortedNewContent,
                            index = index,
                            onMovieClick = onMovieClick,
                            onPosterLongClick = onPosterLongClick,
                            isTv = isTv
                        )
                    }
                }
            }
        }
    }
}
