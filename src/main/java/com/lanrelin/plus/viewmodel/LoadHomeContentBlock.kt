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
 * Loads the home screen in three stages: the core sections first, then four groups in parallel,
 * then one state update. Extras are started afterwards and are not awaited, and a cache snapshot
 * is written last.
 */
suspend fun CoroutineScope.loadHomeContentBlock(
    viewModel: MainViewModel,
    apiKey: String
) {
    val coreData = viewModel.fetchCoreSections(apiKey)
    // If the scope was cancelled during the core fetch, stop here. Then no group loads start,
    // state is not touched and no cache is written.
    if (!isActive) return

    // These four loads run at the same time in this scope. Each await below rethrows its load's
    // failure, which skips the state update and the cache write.
    val genreDeferred = async { viewModel.loadGenres(apiKey) }
    val countryDeferred = async { viewModel.loadCountries(apiKey) }
    val industryDeferred = async { viewModel.loadIndustries(apiKey) }
    val moreDeferred = async { viewModel.loadMore(apiKey) }

    val baseHome = coreData
    val genreData = genreDeferred.await()
    val countryData = countryDeferred.await()
    val industryData = industryDeferred.await()
    val moreSections = moreDeferred.await()

    // Duplicates are removed before taking 10, so repeats cannot use up slots. Each list keeps at
    // most 10 items, so there are at most 20 hero candidates.
    val top10Movies = baseHome.trendingMovies.distinctBy { it.tmdbID }.take(10)
    val top10Tv = baseHome.trendingTv.distinctBy { it.tmdbID }.take(10)
    // Hero candidates need an image (backdrop, else poster) and must be kids friendly
    val top20HeroCandidates = (top10Movies + top10Tv)
        .filter { item ->
            val hasImage = !(item.backdropPath ?: item.posterPath).isNullOrBlank()
            hasImage && UserDataStore.isKidsFriendly(
                genreIds = item.genreIds,
                genres = item.genres?.map { it.name },
                certification = null,
                isJapanese = item.isJapaneseOrigin()
            )
        }
    // The key carries the media type because a movie and a TV show can share a tmdbID. For
    // example, movie 550 and tv 550 both stay, and only a repeat of the same type is dropped. The
    // result is ordered by tmdbID, highest first, with movies and TV mixed together.
    val top20TmdbItems: List<TmdbMovie> = top20HeroCandidates
        .distinctBy { if (it.isTv()) "tv_${it.tmdbID}" else "movie_${it.tmdbID}" }
        .sortedByDescending { it.tmdbID }

    // The cast widens the element type so the list is List<HomeHeroItem>, not a list of the Tmdb
    // subtype.
    val heroItems = top20TmdbItems.map { HomeHeroItem.Tmdb(it) as HomeHeroItem }

    // The section order is shuffled on every load. The cache stores these titles in this same
    // shuffled order.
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

    // A single update, so the UI sees every section and the cleared loading and refreshing flags
    // together. Rows are shuffled only here. The cache below gets the lists in their fetched
    // order.
    viewModel._uiState.update { state ->
        state.copy(
            allHomeSections = randomizedSections,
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
            actionMovies = genreData.action.shuffled(),
            crimeMovies = genreData.crime.shuffled(),
            romanceMovies = genreData.romance.shuffled(),
            thrillerMovies = genreData.thriller.shuffled(),
            horrorMovies = genreData.horror.shuffled(),
            dramaMovies = genreData.drama.shuffled(),
            adventureMovies = genreData.adventure.shuffled(),
            scifiMovies = genreData.scifi.shuffled(),
            animationMovies = genreData.animation.shuffled(),
            comedyMovies = genreData.comedy.shuffled(),
            fantasyMovies = genreData.fantasy.shuffled(),
            mysteryMovies = genreData.mystery.shuffled(),
            familyMovies = genreData.family.shuffled(),
            documentaryMovies = genreData.documentary.shuffled(),
            warMovies = genreData.war.shuffled(),
            musicMovies = genreData.music.shuffled(),
            upcomingMovies = baseHome.upcoming,
            recentlyAdded = baseHome.recentlyAdded,
            shortsMovies = baseHome.shorts.shuffled(),
            chinaMovies = countryData.china.shuffled(),
            thailandMovies = countryData.thailand.shuffled(),
            usaMovies = countryData.usa.shuffled(),
            koreaMovies = countryData.korea.shuffled(),
            japanMovies = countryData.japan.shuffled(),
            indiaMovies = countryData.india.shuffled(),
            philippinesMovies = countryData.philippines.shuffled(),
            franceMovies = countryData.france.shuffled(),
            spainMovies = countryData.spain.shuffled(),
            mexicoMovies = countryData.mexico.shuffled(),
            ukMovies = countryData.uk.shuffled(),
            germanyMovies = countryData.germany.shuffled(),
            italyMovies = countryData.italy.shuffled(),
            canadaMovies = countryData.canada.shuffled(),
            brazilMovies = countryData.brazil.shuffled(),
            turkeyMovies = countryData.turkey.shuffled(),
            nigeriaMovies = countryData.nigeria.shuffled(),
            indonesiaMovies = countryData.indonesia.shuffled(),
            vietnamMovies = countryData.vietnam.shuffled(),
            hollywoodMovies = industryData.hollywood.shuffled(),
            bollywoodMovies = industryData.bollywood.shuffled(),
            nollywoodMovies = industryData.nollywood.shuffled(),
            moreSections = moreSections,
            heroItems = heroItems,
            isLoading = false,
            isRefreshing = false
        )
    }

    // Runs on the IO dispatcher as a child of this scope. It is not joined here, so the cache
    // write below does not wait for it.
    launch(Dispatchers.IO) {
        viewModel.loadHomeExtras(
            coreData = coreData,
            apiKey = apiKey
        )
    }

    // Written after the UI update, so serializing the snapshot does not delay what is shown. The
    // timestamp is in epoch milliseconds, and trendingNow is capped at 10 to match the UI state.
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
                actionMovies = genreData.action,
                crimeMovies = genreData.crime,
                romanceMovies = genreData.romance,
                thrillerMovies = genreData.thriller,
                horrorMovies = genreData.horror,
                dramaMovies = genreData.drama,
                adventureMovies = genreData.adventure,
                scifiMovies = genreData.scifi,
                animationMovies = genreData.animation,
                comedyMovies = genreData.comedy,
                fantasyMovies = genreData.fantasy,
                mysteryMovies = genreData.mystery,
                familyMovies = genreData.family,
                documentaryMovies = genreData.documentary,
                warMovies = genreData.war,
                musicMovies = genreData.music,
                upcomingMovies = baseHome.upcoming,
                recentlyAdded = baseHome.recentlyAdded,
                shortsMovies = baseHome.shorts,
                chinaMovies = countryData.china,
                thailandMovies = countryData.thailand,
                usaMovies = countryData.usa,
                koreaMovies = countryData.korea,
                japanMovies = countryData.japan,
                indiaMovies = countryData.india,
                philippinesMovies = countryData.philippines,
                franceMovies = countryData.france,
                spainMovies = countryData.spain,
                mexicoMovies = countryData.mexico,
                ukMovies = countryData.uk,
                germanyMovies = countryData.germany,
                italyMovies = countryData.italy,
                canadaMovies = countryData.canada,
                brazilMovies = countryData.brazil,
                turkeyMovies = countryData.turkey,
                nigeriaMovies = countryData.nigeria,
                indonesiaMovies = countryData.indonesia,
                vietnamMovies = countryData.vietnam,
                hollywoodMovies = industryData.hollywood,
                bollywoodMovies = industryData.bollywood,
                nollywoodMovies = industryData.nollywood,
                moreSections = moreSections,
                allHomeSectionTitles = randomizedSections.map { it.title }
            )
        )
    )
}
