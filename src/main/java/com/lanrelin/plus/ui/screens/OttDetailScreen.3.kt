package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.model.Movie
import com.lanrelin.plus.viewmodel.OttProvider

// Item builders for the trending, TV show, "more from" and genre sections of
// the OTT detail screen, plus a loading indicator.
@Composable
fun trendingHeaderItem(provider: OttProvider, providerColor: Color, item: LazyItemScope) {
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
    // The 16dp horizontal content padding lines the first card up with the section headers, and
    // cards sit 12dp apart.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Only the first 15 movies get a card, so a longer list is cut off here and an empty list
        // gives an empty row. A movie gets the "TOP 10" badge only when its id is in top10Ids.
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
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Same 15-item cap and top10Ids badge rule as the trending row. Every card here is built
        // with isTV = true, so this row expects TV shows rather than movies.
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
    ottSectionHeader("More from ${provider.name}", providerColor)
}

@Composable
fun loadingItem(providerColor: Color, item: LazyItemScope) {
    // Fills the row width so the 32dp spinner is centred under the section header, drawn in the
    // provider's colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = providerColor
        )
    }
}

@Composable
fun genreHeaderItem(providerColor: Color, item: LazyItemScope) {
    ottSectionHeader("Browse by Genre", providerColor)
}
