/*
 * Draws the poster cells of the browse grids. PosterCell (a cropped poster on a rounded surface,
 * an optional corner badge and a title) is shared by RailItemCell and NewReleaseItemContent, while
 * TmdbMovieCard draws a fixed-size card of its own. Every poster image is built by posterModel,
 * which turns a TMDB path into a w342 image URL and passes a full http URL through unchanged.
 * RailItemCell picks by item kind: a title gets the "TOP 10" badge when its tmdbID is in top10Ids,
 * and an ad slot opens a random ad link from FeatureGate when tapped.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.FeatureGate
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.ui.components.RailItem

// TMDB gives poster paths; IMDb items carry whole image URLs.
private fun posterModel(movie: TmdbMovie): String? =
    movie.posterPath?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w342$it" }

/**
 * combinedClickable is experimental Foundation API, so it needs this opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PosterCell(movie: TmdbMovie, modifier: Modifier, badge: String?, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Tap and long press cover the whole column, title included, not just the poster.
    Column(modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        // aspectRatio is width over height, so a 100 dp wide cell gets a poster about 145 dp tall.
        // The surface colour shows while the image loads, or for good when there is no poster
        // path.
        Box(Modifier.fillMaxWidth().aspectRatio(0.69f).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            // posterModel returns null for an absent or blank path; the image then draws nothing
            // over the background.
            AsyncImage(model = posterModel(movie), contentDescription = movie.displayTitle, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            // The badge sits over the poster's top-left corner. RailItemCell passes "TOP 10" or
            // null, and NewReleaseItemContent always passes null.
            if (badge != null) Text(badge, Modifier.align(Alignment.TopStart).background(MaterialTheme.colorScheme.primary).padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
        }
        // A long title is cut to two lines and ends in an ellipsis.
        Text(movie.displayTitle, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A grid cell of homeBrowseScreen: a title, or an ad poster that opens an ad link (none for premium users). */
@Composable
internal fun RailItemCell(item: RailItem, isTv: Boolean, top10Ids: Set<Long>, onMovieClicked: (TmdbMovie) -> Unit, onPosterLongClick: (TmdbMovie) -> Unit) {
    when (item) {
        is RailItem.Content -> PosterCell(item.movie, Modifier.fillMaxWidth(), if (item.movie.tmdbID in top10Ids) "TOP 10" else null,
            { onMovieClicked(item.movie) }, { onPosterLongClick(item.movie) })
        is RailItem.Ad -> {
            // The handler is read during composition, because a composition local cannot be read
            // inside the click lambda.
            val uriHandler = LocalUriHandler.current
            // The ad slot has the same ratio and corners as a poster, so it lines up in the grid.
            // A null ad URL does nothing, and a failure to open the link is swallowed.
            Box(
                Modifier.fillMaxWidth().aspectRatio(0.69f).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.secondaryContainer)
                    .clickable { FeatureGate.getRandomAdUrl()?.let { runCatching { uriHandler.openUri(it) } } },
                contentAlignment = Alignment.Center
            ) { Text("Ad", color = MaterialTheme.colorScheme.onSecondaryContainer, style = if (isTv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelLarge) }
        }
    }
}

/** One released title of AllNewScreen, with its release date. */
@Composable
internal fun NewReleaseItemContent(movies: List<TmdbMovie>, index: Int, onMovieClick: (TmdbMovie) -> Unit, onPosterLongClick: (TmdbMovie) -> Unit, isTv: Boolean) {
    // index must lie within movies, or this throws.
    val movie = movies[index]
    Column {
        PosterCell(movie, Modifier.fillMaxWidth(), null, { onMovieClick(movie) }, { onPosterLongClick(movie) })
        // Shows the movie release date, else the show's first air date, else an empty line.
        Text(movie.releaseDate ?: movie.firstAirDate ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = if (isTv) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelSmall)
    }
}

/** A poster card of the given size, used by FeaturedScreen's grid. */
@Composable
internal fun TmdbMovieCard(movie: TmdbMovie, itemWidth: Dp, itemHeight: Dp, onClick: () -> Unit) {
    // The card is 40 dp taller than its poster to hold the title, so a 160 dp poster makes a 200
    // dp card.
    Column(Modifier.size(width = itemWidth, height = itemHeight + 40.dp).clickable(onClick = onClick)) {
        Box(Modifier.size(itemWidth, itemHeight).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            AsyncImage(model = posterModel(movie), contentDescription = movie.displayTitle, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Text(movie.displayTitle, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
