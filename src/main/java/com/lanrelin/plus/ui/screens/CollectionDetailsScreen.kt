/*
 * Two views backed by MainViewModel's collectionRepository: a full screen for one collection
 * chosen by id, and a "Part of" section on a title page that lists the collections containing that
 * title. Each keeps its loaded data in remember state keyed by its id, so a new id starts again
 * from empty. Parts are converted to TmdbMovie by asMovie so that they can open the Details screen
 * or appear as posters. A part whose mediaId is not a number gets no TmdbMovie, so it can be
 * neither opened nor shown as a poster.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.CollectionDetails
import com.lanrelin.plus.data.CollectionPart
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openCollectionDetails
import kotlinx.coroutines.launch

/** One collection: its backdrop, overview and parts; a part opens its title page. */
@Composable
fun CollectionDetailsScreen(viewModel: MainViewModel, id: String) {
    // Keyed on id, so opening another collection drops the previous details and failure flag.
    val details = remember(id) { mutableStateOf<CollectionDetails?>(null) }
    val failed = remember(id) { mutableStateOf(false) }
    // One request per id. Success fills details and failure sets the flag. The `when` below checks
    // details first, then the flag, and otherwise shows a spinner.
    LaunchedEffect(id) { viewModel.collectionRepository.getCollectionDetails(id).onSuccess { details.value = it }.onFailure { failed.value = true } }
    val onText = MaterialTheme.colorScheme.onBackground
    val d = details.value
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item {
            Box(Modifier.fillMaxWidth().height(200.dp)) {
                // The image model stays null until the details arrive. The box keeps its 200dp
                // height either way, so the back button does not move.
                AsyncImage(model = d?.backdropUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = onText) }
            }
        }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    d != null -> {
                        Text(d.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = onText)
                        if (d.isLanreLin) Text("LanreLin+ collection", color = MaterialTheme.colorScheme.primary)
                        d.overview?.let { Text(it, color = onText) }
                        // Pluralises the count: 1 gives "1 title", while 0 and 3 give "0 titles"
                        // and "3 titles".
                        Text("${d.parts.size} title${if (d.parts.size == 1) "" else "s"}", style = MaterialTheme.typography.titleMedium, color = onText)
                    }
                    failed.value -> Text("Couldn't load collection", color = MaterialTheme.colorScheme.error)
                    else -> CircularProgressIndicator()
                }
            }
        }
        // The key combines media type and id so that a movie and a show with the same numeric id,
        // such as movie_11 and tv_11, stay distinct.
        items(d?.parts.orEmpty(), key = { "${it.mediaType}_${it.mediaId}" }) { part ->
            val movie = part.asMovie()
            // Rows whose part cannot become a TmdbMovie are still listed, but clicking them does
            // nothing.
            Column(Modifier.fillMaxWidth().clickable(enabled = movie != null) { movie?.let { viewModel.navigateTo(Screen.Details(it)) } }.padding(16.dp, 6.dp)) {
                Text(part.title, fontWeight = FontWeight.Bold, color = onText)
                // listOfNotNull drops the missing pieces. A null year is left out, and so is a
                // rating that is null or not above zero. For example, year "2001" with rating 7.24
                // reads "2001  •  Movie  •  ★ 7.2".
                val facts = listOfNotNull(part.releaseYear, if (part.isTv) "TV" else "Movie", part.voteAverage?.takeIf { it > 0 }?.let { "★ %.1f".format(it) })
                Text(facts.joinToString("  •  "), color = onText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The title page's "Part of" row: the collections a title belongs to; one tapped shows its parts in place. */
@Composable
internal fun CollectionBelongsSection(viewModel: MainViewModel, movie: TmdbMovie) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states are keyed on tmdbID, so moving to another title resets the list, the
    // opened collection and the spinner together.
    val movieCollections = remember(movie.tmdbID) { mutableStateOf(emptyList<CollectionSummary>()) }
    val active = remember(movie.tmdbID) { mutableStateOf<CollectionDetails?>(null) }
    val loading = remember(movie.tmdbID) { mutableStateOf(false) }
    // The numeric tmdbID is sent as a string. If the lookup fails, the list stays empty.
    LaunchedEffect(movie.tmdbID) { viewModel.collectionRepository.getCollectionsForMovie(movie.tmdbID.toString()).onSuccess { movieCollections.value = it } }
    // Returns before drawing anything, so a title with no collections, or whose lookup failed,
    // gets no section at all.
    if (movieCollections.value.isEmpty()) return
    Column(Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Part of", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(movieCollections.value, key = { _, c -> c.id }) { idx, c ->
                AssistChip(onClick = {
                    scope.launch(block = LoadCollectionDetails(viewModel.collectionRepository, idx, loading, movieCollections, active, context))
                }, label = { Text(c.name) })
            }
        }
        if (loading.value) CircularProgressIndicator()
        active.value?.let { d ->
            LazyRow(contentPadding = PaddingValues(end = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only parts that convert to TmdbMovie appear here, keyed by their watchlistKey.
                items(d.parts.mapNotNull { it.asMovie() }, key = { it.watchlistKey }) { m -> GridPoster(m) { viewModel.navigateTo(Screen.Details(m)) } }
            }
            // Opens the full collection screen for the collection currently shown, using its id.
            TextButton(onClick = { viewModel.openCollectionDetails(d.id) }) { Text("View ${d.name}") }
        }
    }
}

/**
 * Returns null when mediaId is not a whole number, for example "12a"; this is what disables the
 * click and hides the poster above. isTv decides which of title/name and releaseDate/firstAirDate
 * is filled: a TV part's title goes into name, and its year into firstAirDate. The poster and
 * backdrop URLs go into the path fields unchanged.
 */
private fun CollectionPart.asMovie() = mediaId.toLongOrNull()?.let {
    TmdbMovie(
        tmdbID = it, title = if (isTv) null else title, name = if (isTv) title else null, overview = overview,
        releaseDate = if (isTv) null else releaseYear, firstAirDate = if (isTv) releaseYear else null,
        posterPath = posterUrl, backdropPath = backdropUrl, mediaType = if (isTv) "tv" else "movie", voteAverage = voteAverage
    )
}
