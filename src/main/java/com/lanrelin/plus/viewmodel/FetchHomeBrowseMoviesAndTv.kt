/*
 * Loads one page of home-browse results by fetching movies and TV shows at the same time in two
 * async children of one coroutine scope, then joins them. Each branch catches any Throwable and
 * returns an empty list, so a failure in one source still returns the other's items. The merged
 * list is sorted by vote average for TOP_RATED and by popularity for every other section.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.fetchHomeBrowseMoviesAndTv(
    section: HomeSection,
    apiKey: String,
    page: Int,
    genreStr: String,
    yearStr: String
): List<TmdbMovie> = coroutineScope {
    val moviesDeferred = async {
        try {
            if (section == HomeSection.TOP_RATED) {
                repository.fetchTopMovies(apiKey, page)
            } else {
                // MOST_WATCHED ranks by vote count; every other section that is not TOP_RATED
                // falls back to popularity.
                val sortBy = if (section == HomeSection.MOST_WATCHED) "vote_count.desc" else "popularity.desc"
                val resp = NetworkClient.tmdbApi.discoverMovies("Bearer $apiKey", genres = genreStr, sortBy = sortBy, page = page, year = yearStr.ifBlank { null })
                // Tagging mediaType lets callers tell movies from shows once both lists are
                // merged.
                resp.results.map { it.copy(mediaType = "movie") }
            }
        } catch (e: Throwable) { emptyList() }
    }
    val tvDeferred = async {
        try {
            if (section == HomeSection.TOP_RATED) {
                repository.fetchTopTv(apiKey, page)
            } else {
                val sortBy = if (section == HomeSection.MOST_WATCHED) "vote_count.desc" else "popularity.desc"
                val resp = NetworkClient.tmdbApi.discoverTv("Bearer $apiKey", genreStr, sortBy = sortBy, firstAirYearGte = yearStr, page = page)
                resp.results.map { it.copy(mediaType = "tv") }
            }
        } catch (e: Throwable) { emptyList() }
    }
    
    (moviesDeferred.await() + tvDeferred.await())
        .sortedByDescending { if (section == HomeSection.TOP_RATED) it.voteAverage else it.popularity }
}
