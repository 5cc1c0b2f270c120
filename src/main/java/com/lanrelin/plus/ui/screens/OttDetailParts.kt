/*
 * Composable pieces that build a streaming service's detail list. Every header goes through
 * OttHeader (a bar in the service colour, then a title), and every horizontal row goes through
 * OttRow over PosterCard, with a top-10 test made from a set of tmdbIDs. The lowercase functions
 * are single items the detail screen places in its list; ottGenreSection instead adds its own
 * header and row to a LazyListScope. The hero pager pages itself on a timer, and the genre chips
 * come from the HomeSection entries that have a genreId.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.model.Movie
import com.lanrelin.plus.ui.components.PosterCard
import com.lanrelin.plus.viewmodel.HomeSection
import com.lanrelin.plus.viewmodel.OttProvider
import kotlinx.coroutines.delay

// The pieces of the OTT detail screen's lists: headers, poster rows, the hero pager and the genre chips.

@Composable
private fun OttHeader(title: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A bold "|" in the service colour acts as the bar before the white title.
        Text("|", color = color, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(end = 8.dp))
        Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun OttRow(movies: List<TmdbMovie>, onMovieClick: (TmdbMovie) -> Unit, isTop10: (TmdbMovie) -> Boolean, onLongClick: (TmdbMovie) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // isTop10 is asked once per movie, and its answer becomes the card's top-10 flag.
        items(movies) { movie -> PosterCard(movie, { onMovieClick(movie) }, { onLongClick(movie) }, isTop10 = isTop10(movie)) }
    }
}

@Composable
fun MovieCard(movie: TmdbMovie, onClick: () -> Unit, onLongClick: () -> Unit) = PosterCard(movie, onClick, onLongClick)

// A row of the search results or "More from" grid: three posters (six on TV), the empty slots kept.
@Composable
fun ottPosterGridRow(rows: List<TmdbMovie>, isTv: Boolean, onMovieClick: (TmdbMovie) -> Unit, onPosterLongClick: (TmdbMovie) -> Unit) {
    // SpaceEvenly spreads the cards and the spacers alike, so a short last row lines up with the
    // full rows above it.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        rows.forEach { movie -> MovieCard(movie, { onMovieClick(movie) }, { onPosterLongClick(movie) }) }
        // Fills the missing slots with 108dp spacers: a TV row of 4 posters gets 6 - 4 = 2
        // spacers. With more posters than slots the count is negative and repeat adds none.
        repeat((if (isTv) 6 else 3) - rows.size) { Spacer(Modifier.width(108.dp)) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContentCard(movie: Movie, onClick: () -> Unit, isTV: Boolean = false, badge: String? = null, badgeColor: Color = Color.Red, onLongClick: () -> Unit = {}) {
    // A tap runs onClick and a long press runs onLongClick; both default to doing nothing extra.
    Column(Modifier.width(108.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Box(Modifier.size(108.dp, 160.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E24))) {
            // A null posterPath gives AsyncImage a null model, so no image loads and the dark box
            // background shows.
            AsyncImage(movie.posterPath?.let { "https://image.tmdb.org/t/p/w342$it" }, movie.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The badge appears at the top left only when one is given, on its own colour.
            badge?.let { Text(it, color = Color.White, fontSize = 10.sp, modifier = Modifier.align(Alignment.TopStart).background(badgeColor).padding(2.dp)) }
            if (isTV) Text("TV", color = Color.White, fontSize = 10.sp, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        Text(movie.title, color = Color.White, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun ottSearchEmptyItem(provider: OttProvider) {
    Box(Modifier.fillMaxWidth().height(200.dp).padding(16.dp), contentAlignment = Alignment.Center) {
        Text("No results on ${provider.name}", color = Color.Gray, textAlign = TextAlign.Center)
    }
}

@Composable
fun ottSearchResultsHeader(providerColor: Color) = OttHeader("Search Results", providerColor)

// The hero pager: advances every five seconds unless reduced motion is asked for.
@Composable
fun ottHeroItem(
    heroItems: List<TmdbMovie>, reducedMotion: Boolean, isTv: Boolean, providerColor: Color, onMovieClick: (TmdbMovie) -> Unit,
    onPlayClick: (TmdbMovie) -> Unit, onToggleSave: (TmdbMovie) -> Unit, savedIds: Set<String>
) {
    // The page count is read from heroItems each time the pager asks for it.
    val pagerState = rememberPagerState(pageCount = { heroItems.size })
    // Keyed on reducedMotion, so turning it on cancels the loop and turning it off starts it
    // again.
    LaunchedEffect(pagerState, reducedMotion) {
        // No loop for zero or one page; this also keeps the modulo below from dividing by zero.
        if (reducedMotion || heroItems.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5000)
            // Wraps around: with 5 pages and page 4 showing, (4 + 1) % 5 goes back to page 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % heroItems.size)
        }
    }
    // The hero is 450dp tall on TV and 360dp elsewhere.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(if (isTv) 450.dp else 360.dp)) { page ->
        val m = heroItems[page]
        // The save toggle shows as saved when the movie's watchlistKey is in savedIds; onPlayClick
        // is passed on unchanged and receives the movie itself.
        OttHeroItem(m, providerColor, { onMovieClick(m) }, onPlayClick, { onToggleSave(m) }, m.watchlistKey in savedIds, isTv)
    }
}

@Composable
fun ottMoviesHeader(provider: OttProvider, providerColor: Color) = OttHeader("Movies on ${provider.name}", providerColor)

@Composable
fun ottMoviesRow(movies: List<TmdbMovie>, onMovieClick: (TmdbMovie) -> Unit, top10Ids: Set<Long>, onPosterLongClick: (TmdbMovie) -> Unit) =
    OttRow(movies, onMovieClick, { it.tmdbID in top10Ids }, onPosterLongClick)

@Composable
fun ottTvShowsHeader(providerColor: Color) = OttHeader("TV Shows", providerColor)

@Composable
fun ottTvShowsRow(tvShows: List<TmdbMovie>, onMovieClick: (TmdbMovie) -> Unit, top10Ids: Set<Long>, onPosterLongClick: (TmdbMovie) -> Unit) =
    OttRow(tvShows, onMovieClick, { it.tmdbID in top10Ids }, onPosterLongClick)

// A titled row; an empty list adds nothing.
fun ottGenreSection(
    lazyColumn: LazyListScope, title: String, list: List<TmdbMovie>, color: Color, onClick: (TmdbMovie) -> Unit,
    top10Ids: Set<Long>, onPosterLongClick: (TmdbMovie) -> Unit
) {
    // Not a composable: it adds items to the given LazyListScope while the list is being built.
    if (list.isEmpty()) return
    lazyColumn.item { OttHeader(title, color) }
    // The header and the row are two separate lazy items, so each can be composed on its own as
    // the list scrolls.
    lazyColumn.item { OttRow(list, onClick, { it.tmdbID in top10Ids }, onPosterLongClick) }
}

@Composable
fun ottGenreSectionItems(list: List<TmdbMovie>, onClick: (TmdbMovie) -> Unit, top10Ids: Set<Long>, onPosterLongClick: (TmdbMovie) -> Unit) =
    OttRow(list, onClick, { it.tmdbID in top10Ids }, onPosterLongClick)

@Composable
fun ottMoreFromHeader(provider: OttProvider, providerColor: Color) = OttHeader("More from ${provider.name}", providerColor)

@Composable
fun ottMoreLoadingItem(providerColor: Color) {
    // A 32dp spinner in the service colour, shown while more titles load.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = providerColor)
    }
}

@Composable
fun ottBrowseGenresHeader(providerColor: Color) = OttHeader("Browse by Genre", providerColor)

// The genre chips; a tap reports the genre's name.
@Composable
fun ottGenreChipsItem(onGenreClick: (String) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only sections with a genreId become chips; a tap passes on the section's title, not its
        // id.
        items(HomeSection.entries.filter { it.genreId != null }) { section ->
            FilterChip(selected = false, onClick = { onGenreClick(section.title) }, label = { Text(section.title, fontSize = 12.sp) })
        }
    }
}
