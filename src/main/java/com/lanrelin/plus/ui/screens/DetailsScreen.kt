/*
 * Renders a title's page as a single LazyColumn driven by MainUiState. A LaunchedEffect asks the
 * view model to load details whenever the title's id or media type changes. Until details for the
 * same id arrive, the page draws the movie carried by the Screen. Play taps go through playClick,
 * which receives onPlay, the selected season, the saved position and two pending-play states. An
 * effect watching the pending ad URL shows the interstitial, waits until uiState's nativeAdUrl is
 * blank, then runs and clears the pending action. Episode download icons set a target episode and
 * open EpisodeDownloadModal, and GridPoster draws the posters in the similar rows.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbEpisode
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.data.getMovieTvPlayerSources
import com.lanrelin.plus.ui.components.TrailerPlayer
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.loadDetails
import com.lanrelin.plus.viewmodel.loadSeason
import com.lanrelin.plus.viewmodel.openPlayer
import com.lanrelin.plus.viewmodel.showInterstitial
import com.lanrelin.plus.viewmodel.reminderKey
import com.lanrelin.plus.viewmodel.toggleReminder
import com.lanrelin.plus.viewmodel.toggleWatchlist
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/** A title's page: backdrop, facts, genres (each opens its grid), trailer, reminder, awards, seasons, similar titles. */
@Composable
fun DetailsScreen(viewModel: MainViewModel, uiState: MainUiState, screen: Screen.Details) {
    // The effect is keyed on both id and media type, because TMDB numbers movies and shows
    // separately.
    LaunchedEffect(screen.movie.tmdbID, screen.movie.mediaType) { viewModel.loadDetails(screen.movie) }
    // uiState.details can belong to another title, so the page falls back to the passed movie
    // unless the ids match.
    val movie = uiState.details?.takeIf { it.tmdbID == screen.movie.tmdbID } ?: screen.movie
    val onText = MaterialTheme.colorScheme.onBackground
    // Keyed by id, so opening another title starts with the trailer closed.
    val showTrailer = remember(screen.movie.tmdbID) { mutableStateOf(false) }
    val showCollab = remember(screen.movie.tmdbID) { mutableStateOf(false) }
    // The shared-folder dialog is told the media type as "tv" or "movie" and closes by clearing
    // its flag.
    if (showCollab.value) com.lanrelin.plus.ui.components.AddToCollabFolderDialog(movie.displayTitle, movie.tmdbID.toString(), if (movie.isTv) "tv" else "movie") { showCollab.value = false }
    // A movie or an episode plays on the default server (an IMDb title through the IMDb server list), from where the user
    // stopped; every second play waits for an interstitial (PlayClick) until it is closed.
    val selectedSeason = remember(screen.movie.tmdbID) { mutableIntStateOf(1) }
    // The season starts at 1 and then follows uiState.detailsSeason whenever that is non-null.
    LaunchedEffect(uiState.detailsSeason) { uiState.detailsSeason?.let { selectedSeason.intValue = it } }
    val pendingPlayAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // An empty string means no interstitial is pending.
    val pendingPlayAdUrl = remember { mutableStateOf("") }
    // The Triple holds a saved position in ms, a season and an episode. It reads as zeros until
    // the flow emits, and the flow is recreated when the id changes.
    val saved by remember(movie.tmdbID) { viewModel.repository.watchProgressFlow(movie.tmdbID.toString()) }.collectAsState(Triple(0L, 0, 0))
    // onPlay ignores its first argument. A negative id marks an IMDb title, which opens the IMDb
    // player without a resume position. Otherwise the default server index falls back to the first
    // source when out of range: index 5 with 3 sources plays sources[0]. Season and episode are
    // dropped for movies, and a resume of 0 becomes null.
    val onPlay: (Long, Int, Int, Long) -> Unit = { _, season, episode, resumeMs ->
        val sources = getMovieTvPlayerSources()
        if (movie.tmdbID < 0) viewModel.navigateTo(Screen.ImdbPlayer(movie, season.takeIf { movie.isTv }, episode.takeIf { movie.isTv }))
        else viewModel.openPlayer(movie, sources.getOrElse(uiState.defaultServerIndex) { sources.first() }, season.takeIf { movie.isTv }, episode.takeIf { movie.isTv }, resumeMs.takeIf { it > 0 })
    }
    // Clearing the URL to "" afterwards matters, because it lets the same ad URL count as a change
    // the next time. The restart on "" returns at once.
    LaunchedEffect(pendingPlayAdUrl.value) {
        val url = pendingPlayAdUrl.value.ifEmpty { return@LaunchedEffect }
        viewModel.showInterstitial(url)
        // This suspends until the interstitial's URL is null or blank. If the page leaves
        // composition first, the effect is cancelled and the pending play never runs.
        viewModel.uiState.first { it.nativeAdUrl.isNullOrBlank() }
        pendingPlayAdUrl.value = ""
        pendingPlayAction.value?.invoke()
        pendingPlayAction.value = null
    }
    val downloadEpisode = remember(screen.movie.tmdbID) { mutableStateOf<Int?>(null) }
    val showDownloadModal = remember(screen.movie.tmdbID) { mutableStateOf(false) }
    // The modal needs both the flag and a target. Closing it clears only the flag, and the next
    // icon tap replaces the target.
    if (showDownloadModal.value) downloadEpisode.value?.let { target ->
        EpisodeDownloadModal(movie, selectedSeason.intValue, uiState.currentSeasonEpisodes, target) { showDownloadModal.value = false }
    }
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item {
            Box(Modifier.fillMaxWidth().height(200.dp)) {
                AsyncImage(
                    model = movie.backdropPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w780$it" },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                IconButton(onClick = { viewModel.goBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = onText)
                }
            }
        }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The rank appears only when the screen was opened with one.
                screen.trendingRank?.let { Text("#$it in Trending", color = MaterialTheme.colorScheme.primary) }
                Text(movie.displayTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = onText)
                // Empty or zero facts are dropped. A runtime of 135 reads "2h 15m", 1 season reads
                // "1 Season", and a vote of 7.46 reads "★ 7.5".
                val facts = listOfNotNull(
                    movie.displayYear.ifEmpty { null },
                    movie.runtime?.takeIf { it > 0 }?.let { "${it / 60}h ${it % 60}m" },
                    movie.numberOfSeasons?.let { "$it Season${if (it == 1) "" else "s"}" },
                    movie.voteAverage?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
                    movie.customBadgeText
                )
                // The facts line is tappable only when a year exists; a year that is not a number
                // does nothing.
                Text(facts.joinToString("  •  "), color = onText, modifier = Modifier.clickable(enabled = movie.displayYear.isNotEmpty()) {
                    movie.displayYear.toIntOrNull()?.let { viewModel.navigateTo(Screen.SortByYear(it)) }
                })
                movie.genres?.takeIf { it.isNotEmpty() }?.let { genres ->
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(genres, key = { it.id }) { g ->
                            AssistChip(onClick = { viewModel.navigateTo(Screen.SortByGenre(g.id, g.name)) }, label = { Text(g.name) })
                        }
                    }
                }
                // The trailer is the first video whose site is YouTube, ignoring case. With none,
                // neither the trailer button nor the player appears.
                val trailerKey = movie.videos?.results?.firstOrNull { it.site.equals("YouTube", true) }?.key
                if (trailerKey != null && showTrailer.value) {
                    TrailerPlayer(trailerKey, if (movie.isTv) "tv" else "movie", Modifier.fillMaxWidth().height(200.dp))
                }
                // An IMDb show has no TMDB seasons to list, so it plays from its first episode.
                if (!movie.isTv || movie.tmdbID < 0) Button(
                    onClick = playClick(onPlay, movie, TmdbEpisode(1, null, null, null), selectedSeason, pendingPlayAction, pendingPlayAdUrl, saved.first),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Play") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (trailerKey != null) Button(onClick = { showTrailer.value = !showTrailer.value }) {
                        Text(if (showTrailer.value) "Close Trailer" else "Trailer")
                    }
                    val release = movie.releaseDate ?: movie.firstAirDate
                    // Both values are yyyy-MM-dd strings of equal length, so string order matches
                    // date order. The reminder button shows only for releases after today.
                    if (!release.isNullOrBlank() && release > LocalDate.now().toString()) {
                        val reminded = reminderKey(movie) in uiState.remindedKeys
                        OutlinedButton(onClick = { viewModel.toggleReminder(movie) }) { Text(if (reminded) "Reminder set" else "Remind me") }
                    }
                    OutlinedButton(onClick = { showCollab.value = true }) { Text("Shared folder") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TitleLikeButton(movie)
                    // Logged-in users check the account watchlist, others the local one. Matching
                    // on both id and type keeps a movie and a show with the same number apart.
                    val type = if (movie.isTv) "tv" else "movie"
                    val inList = (if (UserDataStore.isLoggedIn) UserDataStore.watchlist else UserDataStore.localWatchlist)
                        .any { it.media_id == movie.tmdbID.toString() && it.media_type == type }
                    OutlinedButton(onClick = { viewModel.toggleWatchlist(movie) }) { Text(if (inList) "In My List" else "My List") }
                }
                movie.overview?.takeIf { it.isNotBlank() }?.let { Text(it, color = onText) }
                // Networks come first, then studios. The label cast is safe because the list holds
                // only these two screen types.
                val makers = movie.networks.orEmpty().map { Screen.NetworkBrowse(it.id, it.name) } +
                    movie.productionCompanies.orEmpty().map { Screen.StudioBrowse(it.id, it.name) }
                if (makers.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(makers, key = { it.toString() }) { target ->
                        AssistChip(
                            onClick = { viewModel.navigateTo(target) },
                            label = { Text(if (target is Screen.NetworkBrowse) target.networkName else (target as Screen.StudioBrowse).studioName) }
                        )
                    }
                }
                // Only the first region the map yields is shown, and only when it lists flat-rate
                // providers.
                movie.watchProviders?.results?.values?.firstOrNull()?.flatrate?.takeIf { it.isNotEmpty() }?.let { list ->
                    Text("Streaming on " + list.joinToString { it.providerName.orEmpty() }, color = onText)
                }
            }
        }
        item(key = "collections_${movie.tmdbID}") { CollectionBelongsSection(viewModel, movie) }
        uiState.detailsAwards?.takeIf { it.hasAwards }?.let { awards ->
            item { Text("Awards", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
            // Winners are listed before nominees. Each row is keyed by status, award name and
            // year.
            items(awards.winners + awards.nominees, key = { "${it.status}_${it.awardName}_${it.year}" }) { a ->
                Text(
                    "${if (a.status.equals("Winner", true)) "Won" else "Nominated"}: ${a.awardName}${a.year?.let { " ($it)" } ?: ""}",
                    color = onText,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                )
            }
        }
        val seasons = movie.seasons.orEmpty()
        // The season chips and episode rows appear only for shows with at least one season.
        if (movie.isTv && seasons.isNotEmpty()) {
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons, key = { it.seasonNumber }) { s ->
                        FilterChip(
                            selected = uiState.detailsSeason == s.seasonNumber,
                            onClick = { viewModel.loadSeason(movie, s.seasonNumber) },
                            label = { Text("Season ${s.seasonNumber}") }
                        )
                    }
                }
            }
            // A row resumes only if the saved season and episode match it. A save of (120000, 2,
            // 3) resumes S2 E3 at 2 minutes, while every other episode starts from 0.
            items(uiState.currentSeasonEpisodes, key = { "ep_${it.episodeNumber}" }) { ep ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${ep.episodeNumber}. ${ep.name.orEmpty()}",
                        color = onText,
                        modifier = Modifier.weight(1f).clickable(onClick = playClick(onPlay, movie, ep, selectedSeason, pendingPlayAction, pendingPlayAdUrl,
                            saved.first.takeIf { saved.second == selectedSeason.intValue && saved.third == ep.episodeNumber } ?: 0L))
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                    )
                    // The download icon records this episode as the target and raises the modal
                    // flag.
                    IconButton(onClick = showDownloadModalAction(ep, downloadEpisode, showDownloadModal)) {
                        Icon(Icons.Filled.Download, contentDescription = "Download episode ${ep.episodeNumber}", tint = onText)
                    }
                }
            }
        }
        // Similar titles may lack a media type, so they inherit this title's type before opening.
        if (uiState.similarMovies.isNotEmpty()) {
            item { Text("More Like This", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(uiState.similarMovies, key = { it.watchlistKey }) { m ->
                        GridPoster(m) { viewModel.navigateTo(Screen.Details(m.copy(mediaType = m.mediaType ?: movie.mediaType))) }
                    }
                }
            }
        }
        if (uiState.recommendations.isNotEmpty()) {
            item { Text("More in These Genres", Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp), style = MaterialTheme.typography.titleMedium, color = onText) }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(uiState.recommendations, key = { "rec_${it.watchlistKey}" }) { m -> GridPoster(m) { viewModel.navigateTo(Screen.Details(m)) } }
                }
            }
        }
        // The comment section is keyed per title and told its type as "tv" or "movie".
        item(key = "comments_${movie.tmdbID}") { CommentsSection(movie.tmdbID.toString(), if (movie.isTv) "tv" else "movie") }
    }
}

/** A poster with its title under it, for grids and rows. */
@Composable
internal fun GridPoster(movie: TmdbMovie, onClick: () -> Unit) {
    // A fixed 110 by 200 cell holds a 160-high poster, leaving room for two lines of title.
    Column(Modifier.size(width = 110.dp, height = 200.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = movie.posterPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w342$it" },
            contentDescription = movie.displayTitle,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(110.dp, 160.dp).background(MaterialTheme.colorScheme.surfaceVariant)
        )
        Text(movie.displayTitle, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodySmall, maxLines = 2)
    }
}

