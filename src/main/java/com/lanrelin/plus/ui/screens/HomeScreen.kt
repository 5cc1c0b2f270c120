package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.lanrelin.plus.ui.theme.CardBackground
import com.lanrelin.plus.ui.theme.LanreLinPrimary
import com.lanrelin.plus.viewmodel.HomeHeroItem
import com.lanrelin.plus.viewmodel.HomeSection
import com.lanrelin.plus.viewmodel.MainUiState
import com.lanrelin.plus.viewmodel.MainViewModel
import com.lanrelin.plus.viewmodel.Screen
import com.lanrelin.plus.viewmodel.openAnimeDetails
import com.lanrelin.plus.viewmodel.openHeroItem
import kotlinx.coroutines.launch

// The home row of the backend's IMDb picks.
private const val IMDB_FEATURED = "IMDb Featured"

// The rows of the popular titles in the user's region and of the titles users like most.
private const val TRENDING_IN_REGION = "Trending in Your Country"
private const val MOST_LIKED = "Most Liked on LanreLin+"

// Accent of the home header's menu icon.
internal val purple = LanreLinPrimary

/** The home tab: a header, then one row of posters per section the view model loaded. */
@Composable
fun HomeScreen(viewModel: MainViewModel, uiState: MainUiState, onOpenDrawer: () -> Unit) {
    val imdbFeatured = remember { mutableStateOf<List<TmdbMovie>>(emptyList()) }
    LaunchedEffect(Unit) { loadImdbFeaturedContent(imdbFeatured) }
    val rows = buildList {
        add(HomeSection.TRENDING_NOW.title to uiState.trendingNow)
        add(HomeSection.TRENDING_MOVIES.title to uiState.trendingMovies)
        add(HomeSection.TRENDING_TV.title to uiState.trendingTv)
        add(TRENDING_IN_REGION to uiState.trendingInRegion)
        add(MOST_LIKED to uiState.lanreLinLikes.map {
            TmdbMovie(it.tmdbId.toLong(), it.title, overview = it.overview, releaseDate = it.year, posterPath = it.posterUrl, backdropPath = null, mediaType = it.mediaType, voteAverage = it.voteAverage)
        })
        add(HomeSection.RECENTLY_ADDED.title to uiState.recentlyAdded)
        add(HomeSection.UPCOMING.title to uiState.upcoming)
        add(HomeSection.TOP_MOVIES.title to uiState.topMovies)
        add(HomeSection.TOP_TV.title to uiState.topTv)
        uiState.homeSections.forEach { add(it.title to sectionMovies(it, uiState)) }
        add(HomeSection.MORE_TO_WATCH.title to uiState.moreToWatch)
        add(IMDB_FEATURED to imdbFeatured.value)
    }.map { (title, movies) -> title to movies.filter { it.isKidsFriendly() } }.filter { it.second.isNotEmpty() }
    val heroItems = uiState.heroItems.filter { if (it is HomeHeroItem.Tmdb) it.movie.isKidsFriendly() else !UserDataStore.isKidsMode }

    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onOpenDrawer, content = ComposableSingletonsHomeScreen.getMenuIcon())
                Text(
                    "LanreLin+",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
                IconButton(onClick = { viewModel.navigateTo(Screen.Search) }, content = ComposableSingletonsHomeScreen.getSearchIcon())
                IconButton(onClick = { viewModel.navigateTo(Screen.Notifications) }, content = ComposableSingletonsHomeScreen.getBadgedNotificationIcon())
            }
        }
        if (heroItems.isNotEmpty()) {
            item(key = "hero") { HomeHero(heroItems) { viewModel.viewModelScope.launch { viewModel.openHeroItem(it) } } }
        }
        if (rows.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    if (uiState.isLoading) CircularProgressIndicator()
                    else Text(uiState.errorMessage ?: "Nothing to show yet.", color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        val continueWatching = uiState.continueWatching.filter { it.movie?.isKidsFriendly() ?: !UserDataStore.isKidsMode }
        if (continueWatching.isNotEmpty()) item(key = "Continue Watching") { ContinueWatchingRow(viewModel, continueWatching) }
        rows.forEach { (title, movies) ->
            item(key = title) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // A row's title opens its whole grid.
                    val seeAll = HomeSection.entries.firstOrNull { it.title == title }?.let { Screen.HomeBrowse(it) } ?: Screen.ImdbBrowse(title).takeIf { title == IMDB_FEATURED }
                    Text(
                        title,
                        Modifier.clickable(enabled = seeAll != null) { seeAll?.let(viewModel::navigateTo) }.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    LazyRow(
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(movies, key = { "${it.mediaType}_${it.tmdbID}" }) { movie ->
                            PosterTile(movie, { viewModel.openPosterDownloadModal(movie) }) { viewModel.navigateTo(Screen.Details(movie)) }
                        }
                    }
                }
            }
        }
        listOf(HomeSection.TRENDING_ANIME.title to uiState.trendingAnime, HomeSection.TOP_ANIME.title to uiState.topAnime, HomeSection.RECENT_ANIME.title to uiState.recentAnime)
            .filter { it.second.isNotEmpty() && !UserDataStore.isKidsMode }
            .forEach { (title, shows) -> item(key = title) { AnimeRow(title, shows) { viewModel.openAnimeDetails(it) } } }
        item { com.lanrelin.plus.ui.components.AdWidgetBanner(onAdClick = { viewModel.openWebView(it) }, modifier = Modifier.padding(16.dp)) }
    }
}

@Composable
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private fun PosterTile(movie: TmdbMovie, onLongClick: () -> Unit, onClick: () -> Unit) {
    Column(Modifier.size(width = 110.dp, height = 200.dp).combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        Box(Modifier.size(110.dp, 160.dp).clip(RoundedCornerShape(8.dp)).background(CardBackground)) {
            AsyncImage(
                model = movie.posterPath?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w342$it" },
                contentDescription = movie.displayTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Text(
            movie.displayTitle,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Kids profiles see on Home only what the grids let through.
private fun TmdbMovie.isKidsFriendly() = UserDataStore.isKidsFriendly(genreIds, genres?.map { it.name }, null, isJapaneseOrigin)

// The row each shuffled home section stands for.
private fun sectionMovies(section: HomeSection, s: MainUiState): List<TmdbMovie> = when (section) {
    HomeSection.ACTION -> s.action
    HomeSection.CRIME -> s.crime
    HomeSection.ROMANCE -> s.romance
    HomeSection.THRILLER -> s.thriller
    HomeSection.HORROR -> s.horror
    HomeSection.DRAMA -> s.drama
    HomeSection.ADVENTURE -> s.adventure
    HomeSection.SCIFI -> s.scifi
    HomeSection.ANIMATION -> s.animation
    HomeSection.COMEDY -> s.comedy
    HomeSection.FANTASY -> s.fantasy
    HomeSection.MYSTERY -> s.mystery
    HomeSection.FAMILY -> s.family
    HomeSection.DOCUMENTARY -> s.documentary
    HomeSection.WAR -> s.war
    HomeSection.MUSIC -> s.music
    HomeSection.SHORTS -> s.shorts
    HomeSection.CHINA -> s.china
    HomeSection.THAILAND -> s.thailand
    HomeSection.USA -> s.usa
    HomeSection.KOREA -> s.korea
    HomeSection.JAPAN -> s.japan
    HomeSection.INDIA -> s.india
    HomeSection.PHILIPPINES -> s.philippines
    HomeSection.FRANCE -> s.france
    HomeSection.SPAIN -> s.spain
    HomeSection.MEXICO -> s.mexico
    HomeSection.UK -> s.uk
    HomeSection.GERMANY -> s.germany
    HomeSection.ITALY -> s.italy
    HomeSection.CANADA -> s.canada
    HomeSection.BRAZIL -> s.brazil
    HomeSection.TURKEY -> s.turkey
    HomeSection.NIGERIA -> s.nigeria
    HomeSection.INDONESIA -> s.indonesia
    HomeSection.VIETNAM -> s.vietnam
    HomeSection.HOLLYWOOD -> s.hollywood
    HomeSection.BOLLYWOOD -> s.bollywood
    HomeSection.NOLLYWOOD -> s.nollywood
    else -> emptyList()
}
