package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.NetworkClient
import com.lanrelin.plus.data.TmdbMovie
import com.lanrelin.plus.repository.LanreLinRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class MainViewModel(private val repository: LanreLinRepository) {

    // Without a genre: popular movies and TV series, loaded in parallel and mixed in random order.
    // With a genre: movies and TV series of that genre, most popular first.
    suspend fun fetchHomeBrowseMovies(apiKey: String, gId: String?, page: Int): List<TmdbMovie> =
        if (gId == null) coroutineScope {
            // Both requests start before either await, so they run concurrently; if one fails,
            // coroutineScope cancels the other and rethrows.
            val moviesDeferred = async {
                NetworkClient.tmdbApi
                    .discoverMovies(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
            }
            val tvDeferred = async {
                NetworkClient.tmdbApi
                    .discoverTv(auth = "Bearer $apiKey", sortBy = "popularity.desc", page = page)
                    .results
                    .map { it.copy(mediaType = "tv") }
            }

            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).shuffled()
        } else coroutineScope {
            val moviesDeferred = async {
                // gId must parse as an Int, or toInt throws NumberFormatException, which cancels
                // the sibling request and fails the whole call.
                repository.fetchMoviesByGenre(apiKey, gId.toInt(), page)
            }
            val tvDeferred = async {
                repository.fetchTvByGenre(apiKey, gId.toInt(), page)
            }

            val movies = moviesDeferred.await()
            val tvSeries = tvDeferred.await()

            (movies + tvSeries).sortedByDescending { it.popularity }
        }

    // A failed industry request yields an empty section instead of an error.
    suspend fun fetchIndustrySections(apiKey: String): Pair<List<TmdbMovie>, List<TmdbMovie>> = coroutineScope {
        val bollywood = async {
            try {
                repository.fetchIndustry(apiKey, "bollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }
        val hollywood = async {
            try {
                repository.fetchIndustry(apiKey, "hollywood")
            } catch (e: Throwable) {
                emptyList<TmdbMovie>()
            }
        }

        // These awaits do not throw on request failures, because each async catches its own.
        Pair(bollywood.await(), hollywood.await())
    }
}
