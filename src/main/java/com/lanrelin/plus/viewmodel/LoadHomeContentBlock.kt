/*
 * Builds the home screen in one pass. It loads the core sections first, then fetches the genre,
 * country, industry and "more" groups at the same time and waits for all four. It derives the hero
 * carousel from the trending lists and publishes everything in a single update of the view model's
 * UI state. It then starts the extras load in the background and writes the unshuffled data to the
 * home cache as JSON.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.HomeCacheData
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.data.UserDataStore
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Steps run in a fixed order: core sections, then the four parallel loads, then the state update,
 * the extras launch and the cache save. The extras load and the cache write both reuse coreData,
 * so they never refetch it. The function returns once the cache save call completes, without
 * waiting for the launched extras coroutine.
 */
suspend fun CoroutineScope.loadHomeContentBlock(
    viewModel: MainViewModel,
    apiKey: String
) {
    val coreData = viewModel.fetchCoreSections(apiKey)
    // If the receiver scope was cancelled while the core fetch ran, stop here so that no further
    // requests start and no state or cache is written.
    if (!isActive) return

    // The four loaders start together as children of this scope, so the total wait is about as
    // long as the slowest one rather than the sum of all four.
    val genreDeferred = async { viewModel.loadGenres(apiKey) }
    val countryDeferred = async { viewModel.loadCountries(apiKey) }
    val industryDeferred = async { viewModel.loadIndustries(apiKey) }
    val moreDeferred = async { viewModel.loadMore(apiKey) }

    val baseHome = coreData
    // The awaits run in a fixed order, but that order does not serialize the work, because all
    // four requests are already running.
    val genreData = genreDeferred.await()
    val countryData = countryDeferred.await()
    val industryData = industryDeferred.await()
    val moreSections = moreDeferred.await()

    // distinctBy keeps the first occurrence, so the fetched ranking order survives. Taking 10
    // after deduplication gives up to 10 unique titles even when the source list repeats ids.
    val top10Movies = baseHome.trendingMovies.distinctBy { it.tmdbID }.take(10)
    val top10Tv = baseHome.trendingTv.distinctBy { it.tmdbID }.take(10)
    // Hero candidates need an image (backdrop, else poster) and must be kids friendly
    val top20HeroCandidates = (top10Movies + top10Tv)
        .filter { item ->
            val hasImage = !(item.backdropPath ?: item.posterPath).isNullOrBlank()
            // No certification is passed, so the kids check here relies only on genre ids, genre
            // names and the Japanese-origin flag.
            hasImage && UserDataStore.isKidsFriendly(
                genreIds = item.genreIds,
                genres = item.genres?.map { it.name },
                certification = null,
                isJapanese = item.isJapaneseOrigin
            )
        }
    // The key includes the media type, so a movie and a TV show that share a numeric id are both
    // kept. For example, 10 movies and 10 shows give at most 20 heroes, fewer after the image and
    // kids filters. The final order is by descending tmdbID, not by trending rank.
    val top20TmdbItems: List<TmdbMovie> = top20HeroCandidates
        .distinctBy { if (it.isTv) "tv_${it.tmdbID}" else "movie_${it.tmdbID}" }
        .sortedByDescending { it.tmdbID }

    // The cast makes the list a List<HomeHeroItem> rather than a List<HomeHeroItem.Tmdb>.
    val heroItems = top20TmdbItems.map { HomeHeroItem.Tmdb(it) as HomeHeroItem }

    // The row order is reshuffled on every load. The same order goes into the UI state and, as
    // titles, into the cache, so both record one arrangement.
    val randomizedSections = listOf(
        HomeSection.ACTION,
        HomeSection.CRIME,
        HomeSection.ROMANCE,
        HomeSection.THRILLER,
        HomeSection.HORROR,
        HomeSection.DRAMA,
        HomeSection.ADVENTURE,
        HomeSection.SCIFI,
        HomeSection.ANIMATION,
        HomeSection.COMEDY,
        HomeSection.FANTASY,
        HomeSection.MYSTERY,
        HomeSection.FAMILY,
        HomeSection.DOCUMENTARY,
        HomeSection.WAR,
        HomeSection.MUSIC,
        HomeSection.SHORTS,
        HomeSection.CHINA,
        HomeSection.THAILAND,
        HomeSection.USA,
        HomeSection.KOREA,
        HomeSection.JAPAN,
        HomeSection.INDIA,
        HomeSection.PHILIPPINES,
        HomeSection.FRANCE,
        HomeSection.SPAIN,
        HomeSection.MEXICO,
        HomeSection.UK,
        HomeSection.GERMANY,
        HomeSection.ITALY,
        HomeSection.CANADA,
        HomeSection.BRAZIL,
        HomeSection.TURKEY,
        HomeSection.NIGERIA,
        HomeSection.INDONESIA,
        HomeSection.VIETNAM,
        HomeSection.HOLLYWOOD,
        HomeSection.BOLLYWOOD,
        HomeSection.NOLLYWOOD
    ).shuffled()

    // One atomic update publishes every row at once and clears both loading flags. Rows are
    // shuffled only here, while the cache below keeps the fetched order. trendingNow is capped at
    // 10 in both places.
    viewModel._uiState.update { state ->
        state.copy(
            homeSections = randomizedSections,
            lanreLinLikes = baseHome.lanreLinLikes,
            trendingMovies = baseHome.trendingMovies,
            trendingTv = baseHome.trendingTv,
            trendingAnime = baseHome.trendingAnime,
            trendingNow = baseHome.trendingNow.take(10),
            topMovies = baseHome.topMovies,
            topTv = baseHome.topTv,
            topAnime = baseHome.topAnime,
            recentMovies = baseHome.recentMovies,
            recentTv = baseHome.recentTv,
            recentAnime = baseHome.recentAnime,
            action = genreData.action.shuffled(),
            crime = genreData.crime.shuffled(),
            romance = genreData.romance.shuffled(),
            thriller = genreData.thriller.shuffled(),
            horror = genreData.horror.shuffled(),
            drama = genreData.drama.shuffled(),
            adventure = genreData.adventure.shuffled(),
            scifi = genreData.scifi.shuffled(),
            animation = genreData.animation.shuffled(),
            comedy = genreData.comedy.shuffled(),
            fantasy = genreData.fantasy.shuffled(),
            mystery = genreData.mystery.shuffled(),
            family = genreData.family.shuffled(),
            documentary = genreData.documentary.shuffled(),
            war = genreData.war.shuffled(),
            music = genreData.music.shuffled(),
            upcoming = baseHome.upcoming,
            recentlyAdded = baseHome.recentlyAdded,
            shorts = baseHome.shorts.shuffled(),
            china = countryData.china.shuffled(),
            thailand = countryData.thailand.shuffled(),
            usa = countryData.usa.shuffled(),
            korea = countryData.korea.shuffled(),
            japan = countryData.japan.shuffled(),
            india = countryData.india.shuffled(),
            philippines = countryData.philippines.shuffled(),
            france = countryData.france.shuffled(),
            spain = countryData.spain.shuffled(),
            mexico = countryData.mexico.shuffled(),
            uk = countryData.uk.shuffled(),
            germany = countryData.germany.shuffled(),
            italy = countryData.italy.shuffled(),
            canada = countryData.canada.shuffled(),
            brazil = countryData.brazil.shuffled(),
            turkey = countryData.turkey.shuffled(),
            nigeria = countryData.nigeria.shuffled(),
            indonesia = countryData.indonesia.shuffled(),
            vietnam = countryData.vietnam.shuffled(),
            hollywood = industryData.hollywood.shuffled(),
            bollywood = industryData.bollywood.shuffled(),
            nollywood = industryData.nollywood.shuffled(),
            moreToWatch = moreSections,
            heroItems = heroItems,
            isLoading = false,
            isRefreshingHome = false
        )
    }

    // This runs as a child of the receiver scope on the IO dispatcher, so it is cancelled along
    // with that scope, and the cache save below does not wait for it.
    launch(Dispatchers.IO) {
        viewModel.loadHomeExtras(
            coreData = coreData,
            apiKey = apiKey
        )
    }

    // The save happens after the state update, so the screen fills before serialization starts.
    // The timestamp is epoch milliseconds taken at save time, not at fetch time. The section order
    // is stored as titles.
    viewModel.repository.saveHomeScreenCache(
        Gson().toJson(
            HomeCacheData(
                timestamp = System.currentTimeMillis(),
                trendingMovies = baseHome.trendingMovies,
                trendingTv = baseHome.trendingTv,
                trendingAnime = baseHome.trendingAnime,
                recentMovies = baseHome.recentMovies,
                recentTv = baseHome.recentTv,
                recentAnime = baseHome.recentAnime,
                topMovies = baseHome.topMovies,
                topTv = baseHome.topTv,
                topAnime = baseHome.topAnime,
                trendingNow = baseHome.trendingNow.take(10),
                action = genreData.action,
                crime = genreData.crime,
                romance = genreData.romance,
                thriller = genreData.thriller,
                horror = genreData.horror,
                drama = genreData.drama,
                adventure = genreData.adventure,
                scifi = genreData.scifi,
                animation = genreData.animation,
                comedy = genreData.comedy,
                fantasy = genreData.fantasy,
                mystery = genreData.mystery,
                family = genreData.family,
                documentary = genreData.documentary,
                war = genreData.war,
                music = genreData.music,
                upcoming = baseHome.upcoming,
                recentlyAdded = baseHome.recentlyAdded,
                shorts = baseHome.shorts,
                china = countryData.china,
                thailand = countryData.thailand,
                usa = countryData.usa,
                korea = countryData.korea,
                japan = countryData.japan,
                india = countryData.india,
                philippines = countryData.philippines,
                france = countryData.france,
                spain = countryData.spain,
                mexico = countryData.mexico,
                uk = countryData.uk,
                germany = countryData.germany,
                italy = countryData.italy,
                canada = countryData.canada,
                brazil = countryData.brazil,
                turkey = countryData.turkey,
                nigeria = countryData.nigeria,
                indonesia = countryData.indonesia,
                vietnam = countryData.vietnam,
                hollywood = industryData.hollywood,
                bollywood = industryData.bollywood,
                nollywood = industryData.nollywood,
                moreToWatch = moreSections,
                homeSections = randomizedSections.map { it.title }
            )
        )
    )
}
